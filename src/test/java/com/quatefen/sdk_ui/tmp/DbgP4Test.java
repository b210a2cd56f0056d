package com.quatefen.sdk_ui.tmp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import android.graphics.*;
import android.graphics.drawable.*;
import com.quatefen.sdk_ui.drawing.*;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DbgP4Test {
  static int c(Drawable d, int[] s){ d.setState(s); Bitmap b=Bitmap.createBitmap(100,60,Bitmap.Config.ARGB_8888); d.setBounds(0,0,100,60); d.draw(new Canvas(b)); return b.getPixel(50,30);}
  @Test public void t() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    com.quatefen.sdk_ui.theme.ThemeManager.getInstance().init(app,false);
    int[] P={android.R.attr.state_enabled, android.R.attr.state_pressed}, N={android.R.attr.state_enabled};
    CellDrawable d=new CellDrawable(app);
    System.out.println(Integer.toHexString(c(d,N))+" "+Integer.toHexString(c(d,P)));
    Drawable i=new InsetDrawable2(new CellDrawable(app),5,5,5,5);
    System.out.println(Integer.toHexString(c(i,N))+" "+Integer.toHexString(c(i,P)));
    Drawable f=DrawableFactory.createCheckableDrawable(app,null,null,null,null,null,false,false,false,false,false,false,false,false);
    System.out.println(Integer.toHexString(c(f,N))+" "+Integer.toHexString(c(f,P))+" "+f.getClass());
  }
}
