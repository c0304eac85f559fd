/*
 * Channel-specific application that feeds its Twitter key and secret into the framework's startup
 * and names TigersportsradioService as the service to keep running.
 */
package com.allera.tigersportsradio;

import com.allera.vsportoframework.AlleRaApplication;

public class TigersportsradioApplication extends AlleRaApplication {

    @Override
    public String getTwitterKey() {
        return "YOUR_TWITTER_KEY";
    }

    @Override
    public String getTwitterSecret() {
        return "YOUR_TWITTER_SECRET";
    }

    @Override
    public Class getServiceClass() {
        return TigersportsradioService.class;
    }
}
