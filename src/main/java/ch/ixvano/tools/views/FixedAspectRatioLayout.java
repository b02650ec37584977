package ch.ixvano.tools.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ch.ixvano.tools.R;

/**
 * Layout which uses a fixed aspect ratio to fit in its container. The aspect ratio is configured via xml
 * attributes &quot;weight_x&quot; and &quot;weight_y&quot; which make it possible to use the layout as a &quot;box
 * in the box&quot;.
 */
public class FixedAspectRatioLayout extends RelativeLayout
{
    private float ratio = 1;

    public FixedAspectRatioLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        int[] attrsArray = { R.attr.weight_x, R.attr.weight_y };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        int weightX = ta.getInt(0, 0);
        int weightY = ta.getInt(1, 0);
        ta.recycle();
        if (weightX > 0 && weightY > 0)
        {
            ratio = (float) weightX / weightY;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are just made to fill our space.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        /*
         * Adjust the children to the specific aspect ratio.
         */
        float ratio = getAspectRatio();
        if (width > (int) (height * ratio + 0.5))
        {
            width = (int) (height * ratio + 0.5);
        }
        else
        {
            height = (int) (width / ratio + 0.5);
        }

        // MUST CALL THIS
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    protected float getAspectRatio()
    {
        return ratio;
    }
}
