package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;

import com.sprylab.android.widget.TextureVideoView;

/**
 * TextureVideoView that can be told to fill the size it is given instead of keeping the video's
 * aspect ratio.
 */
public class XiboTextureVideoView extends TextureVideoView
{
    private boolean overrideOnMeasure;

    public XiboTextureVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOverrideOnMeasure(boolean overrideOnMeasure)
    {
        this.overrideOnMeasure = overrideOnMeasure;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (this.overrideOnMeasure)
        {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
