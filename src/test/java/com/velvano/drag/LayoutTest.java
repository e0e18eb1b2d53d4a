package com.velvano.drag;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Layout strings built by ViewBuilder: positions and sizes in inches (through the display's dpi),
 * in fractions of the parent, and in "[min; preferred; max]" expressions.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	// Different dots per inch across and down, so a mix-up of the two shows.
	static final float X_DPI = 200, Y_DPI = 120;
	/**
	 * The root's size in pixels, which is the parent size for every child below.
	 */
	int w, h;

	@Before
	public void setUp() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityUtil.init(a);
		DisplayMetrics metrics = a.getResources().getDisplayMetrics();
		// Set before any view is built, so every inch value below converts at these dpi.
		metrics.xdpi = X_DPI;
		metrics.ydpi = Y_DPI;
		View root = ViewBuilder.buildViewGroup("id=root,xPer=0,yPer=0,widthPer=1,heightPer=1,type=ViewGroup", a, null);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) root.getLayoutParams();
		w = p.width;
		h = p.height;
		// The root fills the window's content area.
		assertBox(p, 0, 0, ActivityUtil.getWindowSize(a).x, ActivityUtil.getWindowSize(a).y);
	}

	static FrameLayout.LayoutParams child(String spec) throws Exception {
		// Each call builds a child of root from spec and returns only its layout params.
		return (FrameLayout.LayoutParams) ViewBuilder.buildViewById("id=child," + spec + ",type=ViewGroup", "root").getLayoutParams();
	}

	static void assertBox(FrameLayout.LayoutParams p, int x, int y, int width, int height) {
		assertEquals("x", x, p.leftMargin);
		assertEquals("y", y, p.topMargin);
		assertEquals("width", width, p.width);
		assertEquals("height", height, p.height);
	}

	@Test
	public void inchesAndFractionsOfTheParent() throws Exception {
		// Inches down use Y_DPI: yInches=.5 gives 60 px and heightInches=.75 gives 90 px.
		assertBox(child("xPer=.25,yInches=.5,widthPer=.5,heightInches=.75"),
				(int) (w * .25f), (int) (.5f * Y_DPI), (int) (w * .5f), (int) (.75f * Y_DPI));
		// Inches across use X_DPI: xInches=.5 gives 100 px and widthInches=1 gives 200 px.
		assertBox(child("xInches=.5,yPer=.5,widthInches=1,heightPer=.25"),
				(int) (.5f * X_DPI), (int) (h * .5f), (int) X_DPI, (int) (h * .25f));
	}

	@Test
	public void anchoredToTheBottom() throws Exception {
		// The middle and bottom panels of MusicActivity.createOverlayViews.
		int halfInch = (int) (.5f * Y_DPI);
		// Starts half an inch (60 px) down and ends 60 px above the bottom, so the height is h -
		// 120.
		assertBox(child("xPer=0,yInches=.5,widthPer=1,heightToInchesFromBottom=.5"), 0, halfInch, w, h - 2 * halfInch);
		// yInchesFromBottom puts the top 60 px above the bottom, and a distance of 0 reaches the
		// bottom.
		assertBox(child("xPer=0,yInchesFromBottom=.5,widthPer=1,heightToInchesFromBottom=0"), 0, h - halfInch, w, halfInch);
		// The rest of the height below y, inside the margins, as ExplorerController's file view.
		assertBox(child("x=0,y=40,widthPer=1,heightRemainingPer=1,leftMargin=5,rightMargin=5,bottomMargin=5"),
				5, 40, w - 10, h - 40 - 5);
	}

	static int height(String expression) throws Exception {
		int height = child("x=0,y=0,widthPer=1,heightMulti=" + expression).height;
		// ViewBuilder.lastHeight holds the latest evaluated expression, and it must equal the
		// params' height.
		assertEquals(height, (int) ViewBuilder.lastHeight);
		return height;
	}

	@Test
	public void sizeExpressions() throws Exception {
		int halfInch = (int) (.5f * Y_DPI);
		// .5i is 60 px, which lies between 30 and 200, so the preferred value is kept.
		assertEquals(halfInch, height("[30 ; .5i ; 200]"));
		// A minimum above the preferred value wins: 70 px.
		assertEquals(halfInch + 10, height("[" + (halfInch + 10) + " ; .5i ; 400]"));
		// A maximum below the preferred value wins: 50 px.
		assertEquals(halfInch - 10, height("[10 ; .5i ; " + (halfInch - 10) + "]"));
		// Several values in one part are averaged.
		assertEquals((int) ((Y_DPI + 40) / 2), height("[0 ; 1i 40 ; 1000]"));
		// "%" is a fraction of the parent: MainMenuPage's menu of six actions is held to .92 of it.
		assertEquals((int) (.92 * h), height("[.33% ; 3.6i ; .92%]"));
		// A width counts inches across and fractions of the parent's width.
		assertEquals((int) (.5 * w), child("x=0,y=0,heightPer=1,widthMulti=[0 ; 1i ; .5%]").width);
		// 1i across is 200 px. This holds only while the parent is at least 200 px wide, since the
		// maximum is the whole width.
		assertEquals((int) X_DPI, child("x=0,y=0,heightPer=1,widthMulti=[0 ; 1i ; 1%]").width);
	}
}
