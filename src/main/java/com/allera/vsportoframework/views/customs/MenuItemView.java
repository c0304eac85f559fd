/*
 * A menu row that inflates view_menu_item into itself to show a label and a bubble icon, with the
 * label optionally set from the item_label XML attribute. setIsSelected switches the bubble's
 * visibility and the label color. inflate calls it, so every new view starts in the unselected
 * look.
 */
package com.allera.vsportoframework.views.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allera.vsportoframework.R;

public class MenuItemView extends RelativeLayout {

    protected TextView mLabelView;
    protected ImageView mBubbleView;
    protected boolean mIsSelected = false;
    protected String mItemLabel;

    public MenuItemView(Context context) {
        super(context);
        inflate(context);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With defStyleAttr and defStyleRes both 0, the attribute comes only from the XML
        // attributes and the theme.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MenuItemView,
                0, 0);

        try {
            mItemLabel = a.getString(R.styleable.MenuItemView_item_label);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // recycle sits in finally so the TypedArray is released even when reading the label
            // throws.
            a.recycle();
        }

        // The label is read before inflating because inflate applies mItemLabel; the one-argument
        // constructor has no attributes and leaves the layout's own text.
        inflate(context);
    }

    private void inflate(Context context) {
        View view = View.inflate(context, R.layout.view_menu_item, this);
        mLabelView = (TextView) view.findViewById(R.id.menu_item_text_view);
        mBubbleView = (ImageView) view.findViewById(R.id.menu_item_bubble_view);
        if(mItemLabel != null) {
            mLabelView.setText(mItemLabel);
        }

        //Invalidate UI
        setIsSelected(mIsSelected);
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
        if(mIsSelected) {
            mBubbleView.setVisibility(View.VISIBLE);
            mLabelView.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            // INVISIBLE rather than GONE keeps the bubble's space in the layout while unselected.
            mBubbleView.setVisibility(View.INVISIBLE);
            mLabelView.setTextColor(getResources().getColor(R.color.xlight_text_color));
        }
    }

    public boolean getIsSelected() {
        return mIsSelected;
    }
}
