/*
 * Measures like a normal ImageView, then forces its height to match its measured width, so it is
 * always drawn square.
 */
package com.dorvevia.filestransfer.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {
    
    public SmartImageView(Context context) {  
        super(context);  
    }  
  
    public SmartImageView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
      
    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  
  
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        // The parent's height spec is ignored: a width measured at 120 px yields a 120 × 120 view.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); //Snap to width  
    }     

}
