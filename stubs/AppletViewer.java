// Stand-in for the browser's applet host (Java's applet plug-in), which Java 17 no longer has.
// It does the host's part and no more: hands Dissona the page's parameter param0 and the page's
// folder (the working directory), calls init() and start() and shows the applet in a window.
// Start from the repository's root: java -cp target/classes stubs/AppletViewer.java N
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub {
  String param0;

  AppletViewer(String param0) { this.param0= param0; }

  public static void main(String[] args) {
    Dissona applet= new Dissona();
    applet.setStub(new AppletViewer(args[0]));
    applet.init();
    applet.start();
    JFrame frame= new JFrame("Dissona applet "+args[0]);
    frame.getContentPane().add(applet);
    frame.setSize(750, 600);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }

  public String getParameter(String name) {
    return name.equals("param0")? param0: null;
  }

  public URL getDocumentBase() {
    try {
      return Paths.get("").toAbsolutePath().toUri().toURL();
    } catch(MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  public URL getCodeBase() { return getDocumentBase(); }
  public boolean isActive() { return true; }
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) { }
}
