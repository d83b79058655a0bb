/*
 * Tests that build Dissona views, paint their panels into off-screen images and drive them with
 * combo-box selections and synthetic mouse events, then check the view's public fields. A view's
 * setup goes through the static fields appletMode and param0, so each new view overwrites the
 * values left by the last one. A static Swing timer disposes any showing dialog and counts it,
 * which lets dialogsShownBy measure how many dialogs a step raised without blocking the test.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.VoiceStatus;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.Test;

// Each view is built as main builds it and driven through its own controls and listeners.
public class DissonaTest {

  /**
   * Both statics are set before the constructor runs, so the new view is built with them and not
   * with whatever an earlier test left behind.
   */
  static Dissona view(int n) {
    Dissona.appletMode= 0;
    Dissona.param0= n;
    return new Dissona("Win");
  }

  // Paints c at the given size, as the window would, and returns the picture.
  static BufferedImage paint(JComponent c, int w, int h) {
    c.setSize(w, h);
    BufferedImage img= new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    c.paint(img.getGraphics());
    return img;
  }

  /**
   * Only pixels exactly equal to Color.RED are counted, so a threshold of 100 shows that a pure
   * red curve was drawn, not merely antialiased edges.
   */
  static int redPixels(BufferedImage img) {
    int n= 0;
    for(int x= 0; x < img.getWidth(); x++)
      for(int y= 0; y < img.getHeight(); y++)
	if(img.getRGB(x, y) == Color.RED.getRGB()) n++;
    return n;
  }

  /**
   * The array is row-major with scansize 600, so pixel (x, y) sits at y*600+x; comparing two such
   * arrays detects any change at all in the drawing.
   */
  static int[] pixels(JComponent c) {
    BufferedImage img= paint(c, 600, 300);
    return img.getRGB(0, 0, 600, 300, null, 0, 600);
  }

  /**
   * dispatchEvent delivers the click to the panel's listeners on the caller's thread, so their
   * effects are visible as soon as this returns.
   */
  static void click(JComponent c, int x, int y, int button) {
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1,
				   false, button));
  }

  // Every modal dialog is closed as soon as it shows, so that no test waits on one.
  static volatile int dialogs= 0;
  static {
    // The timer fires on the event dispatch thread every 100 ms, while tests read dialogs from
    // their own thread, hence the volatile field; a disposed dialog stops showing and is counted
    // once.
    new Timer(100, e -> {
	for(Window w: Window.getWindows())
	  if(w instanceof JDialog && w.isShowing()) { dialogs++; w.dispose(); }
    }).start();
  }

  // Runs r and returns how many dialogs it showed.
  static int dialogsShownBy(Runnable r) {
    // A modal dialog blocks r until the timer disposes it, so the counter has already moved by the
    // time r returns.
    int n= dialogs;
    r.run();
    return dialogs-n;
  }

  @Test
  public void view0PaintsBothReferenceCurves() {
    Dissona d= view(0);
    assertTrue(redPixels(paint(d.p21c, 300, 250)) > 100);
    assertTrue(redPixels(paint(d.p22c, 300, 250)) > 100);
  }

  @Test
  public void view1StoresRootsUpToSixAndClears() {
    Dissona d= view(1);
    d.btnClear.doClick();
    assertEquals(0, d.nfr);
    // Each selection appends one root: "A3" is read as a note name, 220 Hz.
    for(String s: new String[] {"440", "A3", "100"}) d.cb11.setSelectedItem(s);
    assertEquals(3, d.nfr);
    assertArrayEquals(new double[] {440, 220, 100}, new double[] {d.fr[0], d.fr[1], d.fr[2]},
		      1e-9);
    assertTrue(redPixels(paint(d.p1, 600, 300)) > 100);

    d.btnClear.doClick();
    for(String s: new String[] {"200", "400", "600", "800", "1000", "C3"})
      d.cb11.setSelectedItem(s);
    assertEquals(6, d.nfr);
    // A seventh root is refused with one dialog, and the stored count stays at six.
    assertEquals(1, dialogsShownBy(() -> d.cb11.setSelectedItem("100")));
    assertEquals(6, d.nfr);

    d.btnClear.doClick();
    // An unreadable root raises a dialog and stores nothing.
    assertEquals(1, dialogsShownBy(() -> d.cb11.setSelectedItem("H")));
    assertEquals(0, d.nfr);
  }

  @Test
  public void view2ClickPlaysRootAndFifth() {
    Dissona d= view(2);
    paint(d.p1, 600, 300);
    // The x position is midway across the plot area, which is expected to choose the fifth, 67,
    // above the root 60.
    click(d.p1, d.x10+(d.w1-2*d.d1x)/2, 150, MouseEvent.BUTTON1);
    assertEquals(60, d.note1);
    assertEquals(67, d.note2);
    List<Integer> sounding= new ArrayList<>();
    // Notes are collected from the synthesizer's active voices to show that the chord really
    // sounds, not merely that the fields were set.
    for(VoiceStatus v: d.synthe.getVoiceStatus())
      if(v.active) sounding.add(v.note);
    assertTrue(sounding.contains(60) && sounding.contains(67));

    // Showing the spectrum keeps the chord, and an invalid root is reported once, not per paint.
    d.lab12.dispatchEvent(new MouseEvent(d.lab12, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
    paint(d.p1, 600, 300);
    assertEquals(67, d.note2);
    assertEquals(1, dialogsShownBy(() -> d.cb11.setSelectedItem("H")));
    assertEquals(0, dialogsShownBy(() -> paint(d.p1, 600, 300)));

    // Without a synthesizer a click still shows the notes.
    Dissona e= view(2);
    // With no MIDI channels the click must still set the note fields.
    e.midichs= null;
    paint(e.p1, 600, 300);
    click(e.p1, e.x10+(e.w1-2*e.d1x)/2, 150, MouseEvent.BUTTON1);
    assertEquals(67, e.note2);
  }

  @Test
  public void view2PartialsDampingAndRangeChangeTheCurve() {
    Dissona d= view(2);
    int[] before= pixels(d.p1);
    // Each control must change the picture, so every step is compared with the one before it.
    d.cb12.setSelectedItem("3");
    assertEquals(3, d.ntone);
    int[] partials= pixels(d.p1);
    assertFalse(Arrays.equals(before, partials));
    d.cb13.setSelectedItem("0.5");
    assertEquals(0.5, d.damp, 0.0);
    int[] damping= pixels(d.p1);
    assertFalse(Arrays.equals(partials, damping));
    d.cb14.setSelectedItem("1～3");
    assertEquals(3, d.range);
    assertFalse(Arrays.equals(damping, pixels(d.p1)));
  }

  @Test
  public void view12TakesTheTypedSecondPartial() {
    Dissona d= view(12);
    d.cb12.setSelectedItem("1.86");
    assertEquals(2, d.ntone);
    assertEquals(1.86, d.f2b[1], 0.0);
  }

  @Test
  public void view22TakesAListOrThePierceSet() {
    Dissona d= view(22);
    // Three typed partials plus the fundamental 1 give four tones.
    d.cb12.setSelectedItem("1.6, 2.5, 3.8");
    assertEquals(4, d.ntone);
    assertArrayEquals(new double[] {1, 1.6, 2.5, 3.8},
		      Arrays.copyOf(d.f2b, 4), 0.0);
    d.cb12.setSelectedIndex(1); // Pierce
    assertEquals(6, d.ntone);
    // The Pierce set uses steps of 2^(1/8): f2b[1] is 2^(10/8), about 2.378, and f2b[5] is
    // 2^(24/8) = 8.
    assertEquals(Math.pow(2.0, 10.0/8.0), d.f2b[1], 1e-12);
    assertEquals(8.0, d.f2b[5], 1e-12);
  }

  @Test
  public void view3WheelChordMenuAndRightClick() {
    Dissona d= view(3);
    paint(d.p3c, 450, 500);
    // A single wheel unit turns the view to alpha -40.
    d.p3c.dispatchEvent(new MouseWheelEvent(d.p3c, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 300, 0,
					    false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
    assertEquals(-40, d.alpha);

    d.cb15.setSelectedIndex(1); // plan view
    paint(d.p3c, 450, 500);
    // The menu area below smenuy is split into three rows; adding row*3/2 puts y in the middle of
    // the second row.
    int row= (d.h3-d.smenuy)/3;
    // w3*3/4 is split into six columns, and the factor 3/2 puts x in the middle of the second one.
    click(d.p3c, d.w3*3/4/6*3/2, d.smenuy+row*3/2, MouseEvent.BUTTON1); // Cm
    assertArrayEquals(new int[] {60, 63, 67}, new int[] {d.note1, d.note2, d.note3});
    assertTrue(d.disso > 0.0 && d.disso <= 1.0);

    // the centre of cell (150, 160) of the 200 x 200 grid
    int[] ps= d.convGtoS3(150.5/200-0.5, 160.5/200-0.5, 0.0);
    click(d.p3c, ps[0], ps[1], MouseEvent.BUTTON3);
    // A right click reports the clicked cell's dissonance scaled by dmax.
    assertEquals(d.di[150][160]/d.dmax, d.disso, 0.0);
  }

  @Test
  public void view4SeventhChordAndFourthNote() {
    Dissona d= view(4);
    d.cb15.setSelectedIndex(1); // plan view
    paint(d.p3c, 450, 500);
    int row= (d.h3-d.smenuy)/3;
    // w3*3/4/12 is the middle of the first of the six columns.
    click(d.p3c, d.w3*3/4/12, d.smenuy+row*3/2, MouseEvent.BUTTON1); // C7
    assertArrayEquals(new int[] {60, 64, 67, 70},
		      new int[] {d.note1, d.note2, d.note3, d.note4});

    double surface= d.di[100][100];
    // Changing cb16 must recompute the surface, so the grid value at (100, 100) moves.
    d.cb16.setSelectedIndex(5);
    paint(d.p3c, 450, 500);
    assertNotEquals(surface, d.di[100][100], 1e-9);
    int[] ps= d.convGtoS3(0.0, 0.0, 0.0);
    click(d.p3c, ps[0], ps[1], MouseEvent.BUTTON1);
    assertEquals(65, d.note4);
  }

  @Test
  public void appletInitBuildsTheViewThatParam0Names() throws Exception {
    // The page URL is two folders above the working directory and serves as both document and code
    // base.
    URL page= new File("../..").toURI().toURL();
    Dissona.appletMode= 1;
    Dissona d= new Dissona();
    d.setStub(new AppletStub() {
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return page; }
	public URL getCodeBase() { return page; }
	// Only param0 is answered; init is expected to read "12" as param0 2 and param1 1.
	public String getParameter(String name) { return name.equals("param0")? "12": null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }
      });
    d.init();
    assertEquals(2, Dissona.param0);
    assertEquals(1, Dissona.param1);
    assertEquals(1.15, d.f2b[1], 0.0);
    assertNotNull(d.imgG);
  }

  @Test
  public void getF0ReadsNumbersAndNamesWithinRangeAndPlaysOnlyTunedNotes() {
    Dissona d= view(0);
    d.cb11.setSelectedItem("440.2");
    assertEquals(440.2, d.getF0(), 0.0);
    assertEquals(1, d.playOK); // 0.008 semitone from A4
    d.cb11.setSelectedItem("441");
    d.getF0();
    assertEquals(0, d.playOK); // 0.04 semitone from A4
    d.cb11.setSelectedItem("A");
    assertEquals(440.0, d.getF0(), 1e-9);
    d.cb11.setSelectedItem("C3#");
    // C3# is 20 semitones below A4: 440*2^(-20/12), about 138.6 Hz.
    assertEquals(440.0*Math.pow(2.0, -20/12.0), d.getF0(), 1e-9);
    d.cb11.setSelectedItem("5000");
    assertEquals(5000.0, d.getF0(), 0.0);
    double[] f= new double[1];
    // The box's listener reads the root too, so the dialog shows twice.
    assertEquals(2, dialogsShownBy(() -> {
	  d.cb11.setSelectedItem("5001");
	  f[0]= d.getF0();
	}));
    // A root above 5000 Hz is refused, and getF0 returns 0.
    assertEquals(0.0, f[0], 0.0);
  }

  @Test
  public void getBWReadsTheTableBetweenAndAbovePoints() {
    Dissona d= view(0);
    // 1000 Hz is a table point, 750 Hz falls between points, and 6000 Hz lies past the last one
    // and takes its width of 1100.
    assertEquals(160.0, d.getBW(1000), 1e-9);
    double bw= d.getBW(750);
    assertTrue(bw > 100 && bw < 160);
    assertEquals(1100.0, d.getBW(6000), 1e-9);
  }

  @Test
  public void getDisIsZeroBelowPeaksNearAQuarterAndEndsPast1point2() {
    Dissona d= view(0);
    // Equal frequencies and a lower second tone both give zero; 465 Hz is 25 Hz, or a quarter of
    // the width 100, above the root, where the peak should be; 561 Hz is 1.21 widths away, past
    // the cut-off.
    assertEquals(0.0, d.getDis(440, 440, 100), 0.0);
    assertEquals(0.0, d.getDis(440, 430, 100), 0.0);
    double peak= d.getDis(440, 465, 100);
    assertTrue(peak >= 0.98 && peak > d.getDis(440, 450, 100) && peak > d.getDis(440, 490, 100));
    assertEquals(0.0, d.getDis(440, 561, 100), 0.0);
  }

  @Test
  public void getDis2IsSymmetricInItsRoots() {
    Dissona d= view(0);
    assertEquals(d.getDis2(261.6, 300.0), d.getDis2(300.0, 261.6), 1e-12);
  }

  @Test
  public void convS3toGInvertsConvGtoS3() {
    Dissona d= view(0);
    // The projection has to be set up by setSC3 after its origin and scale change; the tolerance
    // 1/sf is one screen pixel in graph units.
    d.x30= 200; d.y30= 250; d.sf= 300.0;
    d.setSC3();
    double[] q= d.convS3toG(d.convGtoS3(0.2, -0.3, 0.0));
    assertEquals(0.2, q[0], 1.0/d.sf);
    assertEquals(-0.3, q[1], 1.0/d.sf);
  }
}
