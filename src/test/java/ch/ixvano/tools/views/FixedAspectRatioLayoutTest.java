/*
 * Checks that FixedAspectRatioLayout with weights 16 and 9 keeps that ratio under AT_MOST limits.
 * With 1600 by 1600, the width binds and the height is 1600*9/16 = 900. With 1600 by 450, the
 * height binds and the width is 450*16/9 = 800.
 */
package ch.ixvano.tools.views;

import android.view.View.MeasureSpec;

import com.mibeno.theweeklyapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FixedAspectRatioLayoutTest {

    @Test
    public void layoutWithWeights16To9MeasuresToThatRatio() {
        FixedAspectRatioLayout layout = new FixedAspectRatioLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.weight_x, "16")
                        .addAttribute(R.attr.weight_y, "9").build());
        layout.measure(MeasureSpec.makeMeasureSpec(1600, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1600, MeasureSpec.AT_MOST));
        assertEquals(1600, layout.getMeasuredWidth());
        assertEquals(900, layout.getMeasuredHeight());
        // Measures the same instance again, so nothing from the first pass may carry over into the
        // second result.
        layout.measure(MeasureSpec.makeMeasureSpec(1600, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(450, MeasureSpec.AT_MOST));
        assertEquals(800, layout.getMeasuredWidth());
        assertEquals(450, layout.getMeasuredHeight());
    }
}
