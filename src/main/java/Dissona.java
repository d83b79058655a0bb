/*
 * Plots sensory dissonance in a Swing applet or window. Mode 0 shows only the base dissonance
 * chart (table hd) and the critical-bandwidth chart (table hb). Modes 1 and 2 add a curve of
 * dissonance against the frequency ratio of two tones, pure in mode 1 and with partials in mode 2.
 * Modes 3 and 4 add a surface over two added notes, with a fixed fourth note in mode 4. calcCP
 * smooths both tables into cubic Bézier curves that getBW and getDis read, and getDis2 and
 * getDis2a sum getDis over every pair of partials with a per-partial damping factor. Combo-box
 * changes run calc1, calc2 or calc3, which write shared fields such as f0, ntone, f2b, damp and
 * range before repaint; clicks turn plot positions into MIDI notes stored in note1 to note4, and
 * paint3 caches the surface in di until calc3 clears calc3Flag.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

// 不協和度曲線（周波数比vs不協和度の関係、純音）
public class Dissona
  extends JApplet implements Runnable
{
  static String version= "[Ver 1.3]";
  static int appletMode= 1;  // 0: Windows application, 1: applet
  /**
   * Runs as a desktop window, and the optional first argument is the same two-digit mode number
   * the applet reads as param0. The title and size checks here see the raw number before init
   * splits it into digits, so 12 gets the musical-tone title through param0 % 10 and also the
   * 750-pixel width through param0 >= 3.
   */
  public static void main(String[] args) {
    appletMode= 0;
    if(args.length > 0) param0= Integer.parseInt(args[0]);  
    JFrame frame = new JFrame("Dissonance: 不協和曲線（純音） "+version);
    if(param0 % 10== 2) {
      frame = new JFrame("Dissonance: 不協和曲線（楽音） "+version);
    }
    if(param0 == 3) {
      frame = new JFrame("Dissonance: 不協和曲面（３重音） "+version);
    }
    if(param0 == 4) {
      frame = new JFrame("Dissonance: 不協和曲面（４和音） "+version);
    }
    // The string constructor calls init itself, because no applet container does so here;
    // appletMode is already 0, so init skips getParameter.
    frame.getContentPane().add(new Dissona("Win"));
    frame.setSize(600, 600);
    if(param0 == 0) frame.setSize(600, 300);
    if(param0 >= 3) frame.setSize(750, 600);
    frame.setVisible(true);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  /**
   * Self-reference handed to the repaint thread and used as the owner of error dialogs.
   */
  Dissona parent= this;
  Thread th= null;

  /**
   * Static so main can set it before an instance exists; after init, param0 holds the plot kind
   * 0–4 and param1 the tens digit that picks the partial set in calc2 (0 harmonics, 1 one extra
   * partial, 2 a list).
   */
  static int param0= 0;
  static int param1= 0; 
  JPanel ph= new JPanel();
  JLabel labh= new JLabel("不協和度曲線（純音）：　周波数比と不協和度の関係",
			  JLabel.CENTER);
  JPanel ph1= new JPanel();
  JLabel lab11= new JLabel("根音の周波数（Hz）",
			   JLabel.CENTER);
  /**
   * getF0 keeps only the text before the first space, so "C  (262)" is read as the pitch name C
   * while "100" is read as hertz; init makes the box editable so other names or numbers can be
   * typed.
   */
  String[] item11= {"C  (262)", "C# (277)", "D  (294)", "D# (311)",
		    "E  (330)", "F  (349)", "F# (370)", "G  (392)",
		    "G# (415)", "A  (440)", "A# (466)", "B  (494)", 
		    "100", "200", "400", "600", "800", "1000"};
  JComboBox cb11= new JComboBox(item11);
  JButton btnClear = new JButton("Clear");

  JLabel lab12= new JLabel("考慮する倍音の数",
			   JLabel.CENTER);
  JLabel lab13= new JLabel("倍音の減衰率",
			   JLabel.CENTER);
  JLabel lab14= new JLabel("周波数比の範囲",
			   JLabel.CENTER);
  /**
   * Number of harmonic partials per tone when param1 is 0; initGaku swaps cb12 for another box
   * when param1 is 1 or 2.
   */
  Object[] item12= {"1", "2", "3", "4", "5", "6", "7", "8", "10", "12",
		    "15"};
  JComboBox cb12= new JComboBox(item12);
  Object[] item13= {"1.0", "0.9", "0.8", "0.7", "0.6", "0.5", "0.4", "0.3",
		    "0.2", "0.1", "0.0"};
  JComboBox cb13= new JComboBox(item13);
  /**
   * calc2 reads only the final character as range, so "1～3" gives range 3 and the plots span
   * ratios 1 to 3.
   */
  Object[] item14= {"1～2", "1～3", "1～4", "1～5", "1～6", "1～7", "1～8"};
  JComboBox cb14= new JComboBox(item14);

  JLabel lab15= new JLabel("Play 可", JLabel.CENTER);
  Object[] item15= {"３D 図 (ﾜｲﾔｰﾌﾚｰﾑ)",
                    "平面図 (色分け)", "平面図 (等高線)"};
  JComboBox cb15= new JComboBox(item15);

  /**
   * Filled only in mode 4 with twelve semitone offsets for the fixed fourth note; its index feeds
   * getF4 and play4.
   */
  JComboBox cb16= new JComboBox();

  JPanel p3= new JPanel();
  JPanel p3c;
  GridBagLayout gbl= new GridBagLayout();

  JPanel p0= new JPanel();
  JPanel p1;
  JPanel p2= new JPanel();

  JPanel p21= new JPanel();
  JLabel lab21= new JLabel("周波数差と不協和度の関係",
			   JLabel.CENTER);
  JPanel p21c;

  JPanel p22= new JPanel();
  JLabel lab22= new JLabel("中心周波数と臨界帯域幅の関係",
			   JLabel.CENTER);
  JPanel p22c;

  /**
   * Parallel arrays: nam[i] is a pitch name and nt[i] its semitone offset above C, so enharmonic
   * pairs such as C# and Db share offset 1, and getPitchName returns the first match and so the
   * sharp spelling.
   */
  String[] nam= {"C", "C#", "Db", "D", "D#", "Eb", "E", "F", "F#", "Gb",
		 "G", "G#", "Ab", "A", "A#", "Bb", "B"};
  int[] nt= {0, 1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11};
  /**
   * Root frequency in hertz shared by every calculation and paint method; paint11 overwrites it
   * with each plotted root.
   */
  double f0= 261.6;
  double f2= 0.0, f3= 0.0, f4= 0.0;
  double f2a= 0.0;
  /**
   * Partial frequencies relative to the fundamental, filled by calc2; only the first ntone entries
   * are used, and f2b[0] is always 1 in the list modes.
   */
  double[] f2b= new double[15];
  /**
   * fr holds the roots added in pure-tone mode and nfr counts them; Clear resets nfr to 0, and cc
   * gives one color to each of the NFR slots.
   */
  int NFR= 6, nfr=0;
  double fr[]= new double[NFR];
  int ntone;
  double damp;
  int range= 2;
  Color[] cc= {Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE,
	       Color.BLACK, Color.MAGENTA };
  /**
   * Per-panel geometry written at paint time: panel width and height, plot origin and margins;
   * mouse handlers use the values from the last paint.
   */
  int w1, h1, x10, y10, d1x, d1y;
  int w2, h2, x20, y20, d2x, d2y;
  /**
   * smenuy is the top of the chord menu and staff area, set by paint3 and read by the menus, the
   * staff and the play methods.
   */
  int w3, h3, x30, y30, d3x, d3y, smenuy=0;
  /**
   * 1 while the pointer is over the partial-count or damping label, which makes paint12 overlay
   * the spectrum.
   */
  int mOn= 0;

  /**
   * Base dissonance of two pure tones: each row is (frequency difference divided by critical
   * bandwidth, dissonance), peaking at 0.98 between 0.2 and 0.3 and reaching 0 at 1.2, beyond
   * which getDis returns 0.
   */
  double[][] hd= { { 0.00, 0.00},
		   { 0.05, 0.35},
		   { 0.10, 0.65},
		   { 0.15, 0.88},
		   { 0.20, 0.98},
		   { 0.30, 0.98},
		   { 0.40, 0.82},
		   { 0.50, 0.59},
		   { 0.60, 0.39},
		   { 0.70, 0.24},
		   { 0.80, 0.14},
		   { 0.90, 0.07},
		   { 1.00, 0.03},
		   { 1.10, 0.01},
		   { 1.20, 0.00},
  };

  /**
   * Bézier control points for the hd.length-1 segments, filled by calcCP1: row j of q1d follows
   * hd[j] and row j of q2d precedes hd[j+1].
   */
  double[][] q1d= new double[hd.length-1][2];
  double[][] q2d= new double[hd.length-1][2];

  /**
   * Critical bandwidth in hertz at center frequencies from 0 to 5000 Hz; getBW interpolates inside
   * it and extends the last segment linearly above 5000.
   */
  double[][] hb= { { 0, 95},
		   { 500, 100},
		   { 1000, 160},
		   { 2000, 310},
		   { 3000, 480},
		   { 4000, 680},
		   { 5000, 890},
  };

  double[][] q1b= new double[hb.length-1][2];
  double[][] q2b= new double[hb.length-1][2];

  /**
   * Scratch end and control points reused by paint21 and paint22 for the segment being drawn.
   */
  double[] q0= new double[2], q1= new double[2], q2=new double[2],
    q3= new double[2];

  Synthesizer synthe= null;
  Instrument[] instrs= null;
  Soundbank sb= null;
  MidiChannel[] midichs= null;
  int lastnote; 

  /**
   * MIDI note numbers of the notes played, 0 meaning unset; paint3 shows the staff and markers
   * only when the first three are all nonzero.
   */
  int note1= 60, note2=0, note3=0, note4=0;
  /**
   * getF0 sets this to 1 only when f0 lies within 0.01 semitone of an equal-tempered note, and
   * every play method returns at once while it is 0.
   */
  int playOK= 1; // 0, 可能な音名でない（playしない）

  Image imgG= null;

  // 3d view
  int view3D= 1; 
  /**
   * alpha is the azimuth and beta the elevation in degrees fed to setSC3; -90 and 90 give the
   * straight-down plane view.
   */
  int alpha= -45, beta= 35;
  /**
   * Pixels per unit of the grid square, reset in paint3 to two thirds of the panel width and
   * multiplied by the zoom factor sf3 in the wireframe view.
   */
  double sf= 1.0;
  double sf3= 1.0;
  /**
   * Screen axes in grid space set by setSC3: ex to the right, ey upward, ez normal to the screen.
   */
  double[] ex= new double[3];
  double[] ey= new double[3];
  double[] ez= new double[3];
  
  /**
   * 0 makes paint3 rebuild di; paint3 sets it to 1 and calc3 clears it whenever an input changes.
   */
  int calc3Flag= 0;
  /**
   * A surface needs 10*(range-1)*N2+1 points per side, so NX2 = 70 matches range 8 and the largest
   * need of 1401 points; the first index of di follows f2 and the second f3.
   */
  int NX2= 70, N2= 20;
  double[][] di= new double[NX2*N2+1][NX2*N2+1];
  /**
   * Largest value in di, used to scale the surface, the colors and disso to 0–1.
   */
  double dmax;
  double disso= 0.0;
  double hscale= 0.2;

  // decimal format
  DecimalFormat df1= new DecimalFormat("0.0");
  DecimalFormat df3= new DecimalFormat("0.000");

  public Dissona(){}

  public Dissona(String e)
  {
    init();
  }

  /**
   * Builds the interface for the selected mode: in applet mode the mode number comes from the page
   * parameter, and either way it is split so 12 becomes param0 2 and param1 1.
   */
  public void init()
  {
    if(appletMode == 1) {
      param0= Integer.parseInt(getParameter("param0"));
      System.out.println("param0="+param0);
    }
    param1= param0/10;
    param0= param0%10;
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    border1= BorderFactory.createLineBorder(Color.GREEN, 1);
    border2= BorderFactory.createLineBorder(Color.ORANGE, 2);

    ph.setLayout(new BorderLayout());
    if(param0 == 1) {
      ph.add(labh, BorderLayout.NORTH);
      setBF1(labh);
      ph1.setLayout(new GridLayout(1, 3));
      ph1.add(lab11); setBF1(lab11);
      ph1.add(cb11);
      ph1.add(btnClear);
    } else if(param0 > 1) {
      // MIDI and the two-row control header exist only for modes 2–4; in mode 0 the header stays
      // empty and is never added.
      initMidi();
      initGaku();
    }
    ph.add(ph1);
    if(param0 > 0) contentPane.add(ph, BorderLayout.NORTH);
    ph.setBorder(border2);
    p0.setBorder(border2);

    // Each plot panel stores its current size in shared fields before drawing, so layout
    // arithmetic in the paint helpers and mouse handlers follows the last painted size.
    p1= new JPanel() {
      public void paint(Graphics g) {
	super.paint(g);
	w1= getWidth(); h1= getHeight();
	if(param0 == 1) paint11(g); // f1-f2
	else if(param0 == 2) paint12(g);  // f1-f2 for gakuon
	else paint12(g); // f1-f2 3D
      }
    };
    p21c= new JPanel() {
      public void paint(Graphics g) {
	super.paint(g);
	w2= getWidth(); h2= getHeight();
	paint21(g); // d-dissona
      }
    };
    p22c= new JPanel() {
      public void paint(Graphics g) {
	super.paint(g);
	w2= getWidth(); h2= getHeight();
	paint22(g); // bw
      }
    };

    // for not-triplet
    if(param0 < 3) {
      // Mode 0 shows only the two reference charts; modes 1 and 2 put the ratio curve above them.
      if(param0 == 0) {
	p0.setLayout(new GridLayout(1, 1));
      } else {
	p0.setLayout(new GridLayout(2, 1));
	p0.add(p1);  // f1-f2
      }
      p2.setLayout(new GridLayout(1, 2));

      p21.setLayout(new BorderLayout());
      p21.add(lab21, BorderLayout.NORTH); setBF1(lab21);
      p21.add(p21c); // d-dissona
      p21.setBorder(border2);
      p2.add(p21);

      p22.setLayout(new BorderLayout());
      p22.add(lab22, BorderLayout.NORTH); setBF1(lab22);
      p22.add(p22c); // bw
      p22.setBorder(border2);
      p2.add(p22);

      p0.add(p2);
    } else {  // for triplet
      p0.setLayout(gbl);
      initTrip();
    }

    contentPane.add(p0);

    // button
    ActionListener btnListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  // Clear only empties the root list; the next root chosen starts a new set.
	  if(e.getSource() == btnClear) nfr= 0;

	  repaint();
	}
      };
    btnClear.addActionListener(btnListener);

    // cb
    ItemListener itemListener= new ItemListener() {
	public void itemStateChanged(ItemEvent e) {
	  // A selection change also fires a DESELECTED event for the old item; ignoring it keeps the
	  // calculations from running twice per change.
	  int stateChange= e.getStateChange();
	  if(stateChange == ItemEvent.DESELECTED) return;
	  Object source= e.getSource();
	  // In pure-tone mode a new root is appended to fr instead of replacing the plotted one.
	  if(source== cb11) {
	    if(param0 == 1) { // f1-f2 & d-dissona
	      calc1(); // f1-f2
	    } else if(param0 == 2) {
	      calc2(); // f1-f2 for gakuon
	    } else { // f1-f2 3D
	      calc3();
	    }
	  }
	  // Any other setting change recomputes the partial settings, and calc3 also clears calc3Flag
	  // so the surface is rebuilt at the next paint.
	  if(source== cb12 || source== cb13 || source== cb14
	     || source== cb15 || source== cb16 ) {
	    if(param0 == 2) { // gakuon
	      calc2(); // f1-f2 for gakuon
	    } else {
	      calc3();
	    }
	    // Index 0 restores the default oblique wireframe and zoom; the two flat views look
	    // straight down, and disso is cleared because the old reading belonged to the previous
	    // view.
	    if(source== cb15) { // 3D, contour
	      if(cb15.getSelectedIndex() == 0) { // 3D
		alpha=-45; beta=35;
		view3D=1; hscale=0.2;
		sf3=1.0;
	      } else {  // contour
		alpha=-90; beta=90;  // 平面
		view3D=0;
	      }
	      disso= 0.0;
	    }
	  }
	  repaint();
	}
      };
    // Listeners are attached after initGaku, which may have swapped in a new cb12, so they reach
    // the boxes actually shown.
    cb11.addItemListener(itemListener);
    cb12.addItemListener(itemListener);
    cb13.addItemListener(itemListener);
    cb14.addItemListener(itemListener);
    cb15.addItemListener(itemListener);
    cb16.addItemListener(itemListener);
    // p1 mouse
    p1.addMouseListener(new MouseAdapter() {
	public void mouseClicked(MouseEvent e) {
	  if(param0 > 1) play2(e);
	}
      });
    // These selections run with the listener attached, so their change events fill f0 and the
    // partial settings before the first paint; in mode 1 choosing 100 adds a 100 Hz root.
    if(param0 == 1) {
      cb11.setSelectedItem("100");
    } else {
      cb11.setSelectedIndex(0); // C
    }
    cb11.setEditable(true);
    if(param1 == 0) {
      // param1 0 starts with six harmonics; the other partial modes start on the second entry of
      // their list.
      cb12.setSelectedIndex(5); // 6
    } else {
      cb12.setSelectedIndex(1); // 2
    }
    cb13.setSelectedIndex(1); // 0.9
    setToolTip(); // cb11

    // getBW, getDis, paint21 and paint22 all read the control points, so they must exist before
    // the first paint.
    calcCP(); // spline curve control point 

    // Only modes 0–2 get the periodic repaint thread; the surface modes repaint on events.
    if(param0 < 3) { // not-triplet
      th = new Thread(parent);
      th.start();
    }
    repaint();
  }

  /**
   * Builds the two-row header for modes 2–4, labels above their combo boxes, with the view
   * selector in the fifth column for the surface modes and, in mode 4, the fourth-note offset box
   * in place of the play label. For musical tones with param1 1 or 2 it replaces cb12 with an
   * editable box holding one extra partial ratio or a comma-separated partial list.
   */
  public void initGaku() {
    if(param0 == 2) {
      labh.setText("不協和度曲線（楽音）：　周波数比と不協和度の関係");
      ph.add(labh, BorderLayout.NORTH);
      setBF1(labh);

      if(param1 == 1) {
	lab12.setText("もう１つの周波数");
	Object[] os= {"1", "1.15", "1.86", "2", "3"};
	cb12= new JComboBox(os);
	cb12.setEditable(true);
      } else if(param1 == 2) {
	lab12.setText("任意の周波数成分");
	Object[] os= {"2, 3, 4, 5", "ピアース", "1.6, 2.5, 3.8"};
	cb12= new JComboBox(os);
	cb12.setEditable(true);
      }
    }

    ph1.setLayout(new GridLayout(2, 5));
    lab11.setText("根音の周波数f1（Hz）");
    ph1.add(lab11); setBF1(lab11);
    ph1.add(lab12); setBF1(lab12);
    ph1.add(lab13); setBF1(lab13);
    ph1.add(lab14); setBF1(lab14); 
    if(param0 == 2) {
      ph1.add(new JLabel());
    } else {
      ph1.add(cb15);
    }
    ph1.add(cb11);
    ph1.add(cb12);
    ph1.add(cb13);    
    ph1.add(cb14);    
    if(param0 < 4) {
      ph1.add(lab15); setBF1(lab15);
    } else {
      for(int i= 0; i < 12; i++) 
	cb16.addItem("f4/f1： "+i+" 半音");
      ph1.add(cb16);
    }
    
    // Hovering over either label overlays the partial spectrum in paint12 until the pointer
    // leaves.
    lab12.addMouseListener(new MouseAdapter() {
	public void mouseEntered(MouseEvent e) {
	  mOn= 1; repaint();	
	}
	public void mouseExited(MouseEvent e) {
	  mOn= 0; repaint();	
	}
      });
    lab13.addMouseListener(new MouseAdapter() {
	public void mouseEntered(MouseEvent e) {
	  mOn= 1; repaint();	
	}
	public void mouseExited(MouseEvent e) {
	  mOn= 0; repaint();	
	}
      });
    // G-clef image
    try {
      // The clef image is read relative to the page in applet mode and to the working directory
      // otherwise; on failure imgG stays null and only the stack trace is printed.
      if (appletMode == 1)
        imgG= ImageIO.read(new URL(getDocumentBase(), "img/G_clef.gif"));
      else
	imgG= ImageIO.read(new File("../../img/G_clef.gif"));
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Lays out the surface modes as two equal-weight GridBag columns, the musical-tone curve and
   * both reference charts stacked on the left and the surface panel p3c on the right. Left click
   * plays a point or menu chord, right click reads the dissonance under the pointer, and the wheel
   * moves the wireframe view.
   */
  public void initTrip() {
    GridBagConstraints gbc= new GridBagConstraints();
    gbc.fill= GridBagConstraints.BOTH;
    gbc.weightx= 1.0;
    gbc.weighty= 1.0;

    // p2
    p2.setLayout(new GridLayout(3, 1)); // 縦３
    JPanel tmp= new JPanel();
    tmp.setLayout(new BorderLayout());
    JLabel lab20= new JLabel("不協和度曲線（楽音）", JLabel.CENTER);
    tmp.add(lab20, BorderLayout.NORTH); setBF1(lab20);
    tmp.add(p1); // f1-f2 
    tmp.setBorder(border2);
    p2.add(tmp);
    p21.setLayout(new BorderLayout());
    p21.add(lab21, BorderLayout.NORTH); setBF1(lab21);
    p21.add(p21c); // d-dissona
    p21.setBorder(border2);
    p2.add(p21);
    p22.setLayout(new BorderLayout());
    p22.add(lab22, BorderLayout.NORTH); setBF1(lab22);
    p22.add(p22c); // bw
    p22.setBorder(border2);
    p2.add(p22);

    gbc.gridx= 0;
    gbc.gridy= 0;
    gbc.gridwidth= 1;
    gbc.gridheight= 1;
    gbl.setConstraints(p2, gbc);
    p0.add(p2);

    // p3
    p3.setLayout(new BorderLayout());
    if(param0 == 3) {
      labh.setText("不協和度曲面（３重音）：　周波数比と不協和度の関係");
    } else {
      labh.setText("不協和度曲面（４重音）：　周波数比と不協和度の関係");
    }
    p3.add(labh, BorderLayout.NORTH); setBF1(labh);

    p3c= new JPanel() {
      public void paint(Graphics g) {
	super.paint(g);
	w3= getWidth(); h3= getHeight();
	paint3(g); // f1-f2 3D
      }
    };
    p3.add(p3c);
    p3.setBorder(border2);
    gbc.gridx= 1;
    gbc.gridy= 0;
    gbc.gridwidth= 1;
    gbc.gridheight= 1;
    gbl.setConstraints(p3, gbc);
    p0.add(p3); 

    // p3c mouse
    p3c.addMouseListener(new MouseAdapter() {
	public void mouseClicked(MouseEvent e) {
	  if(e.getButton() == MouseEvent.BUTTON1) {
	    play3(e); // play
	  }
	  if(e.getButton() == MouseEvent.BUTTON3) {
	    dispDis(e, 0);  // disso
	  }
	}
      });
    // The wheel does nothing in the flat views, where the view is fixed top-down.
    p3c.addMouseWheelListener(new MouseWheelListener() {
	public void mouseWheelMoved(MouseWheelEvent e) {
	  if(view3D == 0) return;
	  int x= e.getX(); int y= e.getY();
	  // The three 50-by-30 boxes drawn at the top right choose what the wheel changes: elevation
	  // beta, height scale hscale kept within 0.01–1.0, and zoom sf3 kept within 0.1–5.0; anywhere
	  // else it turns the azimuth alpha, 5 degrees per notch.
	  if(x > w3-50 && y < 30) { // beta
	    beta += e.getWheelRotation()*5;
	  } else if(x >  w3-50 && y < 60) { // hscale
	    hscale += e.getWheelRotation()*0.01;
	    if(hscale > 1.0) hscale=1.0;
	    if(hscale <= 0.0) hscale= 0.01;
	  } else if(x > w3-50 && y < 90) { // zoom
	    sf3 += e.getWheelRotation()*0.1;
	    if(sf3 > 5.0) sf3= 5.0;
	    if(sf3 <= 0.0) sf3= 0.1;
	  } else {
	    alpha += e.getWheelRotation()*5;
	  }
	  setSC3();
	  repaint();
	}
      });
  }

  /**
   * Opens the default synthesizer and loads the first instrument of its default soundbank, or of
   * its available instruments when it has no soundbank. When no synthesizer is returned midichs
   * stays null, and the play methods then only update the display.
   */
  public void initMidi() {
    try {
      if((synthe= MidiSystem.getSynthesizer()) == null) {
	System.err.println("getSynthesizer() failed");
	return;
      }
      synthe.open();
    } catch(Exception e) {
      e.printStackTrace();
    }
    if(synthe == null) return;
    midichs= synthe.getChannels();
    if((sb= synthe.getDefaultSoundbank()) != null) {
      System.err.println("sb.getDescription: "+sb.getDescription());
      System.err.println("sb.getName: "+sb.getName());
      System.err.println("sb.getVendor: "+sb.getVendor());
      System.err.println("sb.getVersion: "+sb.getVersion());
      instrs= sb.getInstruments();
      System.err.println("+++sb.getInstruments()+++");
      System.err.println("sb: "+sb);
    } else {
      instrs= synthe.getAvailableInstruments();
      System.err.println("+++synthe.getAvailableInstruments()+++");
    }
    // With an empty instrument list nothing is loaded, and notes use whatever the channel already
    // has.
    if(instrs.length == 0) {
      System.err.println("instrs.length = 0");
    } else {
      if (!synthe.loadInstrument(instrs[0])) {
	System.err.println("loadInstrument() failed");
	return;
      }
    }
  }

  // f1-f2 f2/f1, base dissonance(d)  for puretone
  public void calc1() { // f1, d
    // getF0 shows its own error and returns 0 for bad input, so nothing is added then; once six
    // roots are held a dialog refuses more until Clear.
    f0= getF0();
    if(f0 == 0.0) return;
    if(nfr < NFR) fr[nfr++]= f0;
    else errMes("根音の数は最大"+NFR+"個まで");
  }

  // f1-f2 for gakuon (musical sound)
  public void calc2() { 
    // f1
    f0= getF0();
    if(f0 == 0.0) return;
    // note1 is the nearest MIDI note to f0, 69 + 12·log2(f0/440) rounded by adding 0.5 before
    // truncating, so 261.6 Hz gives 60; the other notes are cleared so old markers vanish.
    note1= (int)(Math.log(f0/440.0)/Math.log(2.0)*12.0+69.0+0.5);
    note4=note3=note2= 0;

    // damping rate
    damp= Double.parseDouble((String)cb13.getSelectedItem());

    // range
    String sr= (String)cb14.getSelectedItem();
    // Damping multiplies the weight of each further partial, and range is the upper end of the
    // ratio axis taken from the last character.
    range= Integer.parseInt(sr.substring(sr.length()-1));
    
    // param1 0 uses integer harmonics 1 to ntone; 1 uses the fundamental plus one typed ratio, and
    // a ratio that fails to parse keeps the previous f2a, initially 0.
    if(param1 == 0) { 
      ntone= Integer.parseInt((String)cb12.getSelectedItem());
      for(int k= 0; k < ntone; k++) f2b[k]= 1+k;
    } else if(param1 == 1) {
      ntone= 2;
      try {
	f2a= Double.parseDouble((String)cb12.getSelectedItem());
      } catch (Exception excep) { }   
      f2b[0]= 1.0; f2b[1]= f2a;
    } else {
      f2b[0]= 1.0;
      if(cb12.getSelectedIndex() != 1) { // not pierce
	int na= 0, nb= 0;
	// A trailing comma lets the last item end at a comma, and each pass parses one item into
	// f2b[ntone]; when no comma remains, ntone is the number of partials including the
	// fundamental. For "2, 3, 4, 5" the items fill f2b[1] to f2b[4] and the fifth search fails,
	// leaving ntone 5. An item that fails to parse keeps the old slot value, and at most 14 items
	// are read.
	String s= (String)cb12.getSelectedItem()+",";
	for(ntone= 1; ntone < 15; ntone++) {
	  nb= s.indexOf(",", na);
	  if(nb == -1) return;
	  try { // overtone frequency ratio
	    f2b[ntone]= Double.parseDouble(s.substring(na, nb).trim());
	  } catch (Exception excep) { }      
	  na= nb+1;
	}
      } else {
	ntone= 6;
	// x is an eighth of an octave, so the preset partials lie at 2^(10/8) ≈ 2.38, 4, 2^(20/8) ≈
	// 5.66, 2^(22/8) ≈ 6.73 and 8 times the fundamental.
	double x= Math.pow(2.0, 1.0/8.0);
	f2b[1]= Math.pow(x, 10.0); f2b[2]= Math.pow(x, 16.0);
	f2b[3]= Math.pow(x, 20.0); f2b[4]= Math.pow(x, 22.0);
	f2b[5]= Math.pow(x, 24.0);
      }
    }
  }

  /**
   * Surface modes reuse calc2 for the root and partial settings, add the fixed fourth note in mode
   * 4, and clear calc3Flag so paint3 rebuilds di.
   */
  public void calc3() { // f1, f2/f1, d
    calc2(); // f1-f2
    if(param0 == 4) f4= getF4();
    calc3Flag= 0;
  }


  // for spline curve
  public void calcCP() { 
    // Both tables are processed once, before any curve is evaluated or drawn.
    calcCP1(hd, q1d, q2d); // base dissonance curve
    calcCP1(hb, q1b, q2b); // base BW curve
  }

  /**
   * Builds a smooth piecewise cubic Bézier through the points h. At each inner point the tangent
   * follows the chord from its left to its right neighbour, and the control points on either side
   * sit one third of the adjacent chord length away along that tangent, so neighbouring segments
   * meet without a corner. End segments aim their outer control point one third of the way along
   * the end chord; q1[j] and q2[j] are the first and second control points of the segment from
   * h[j] to h[j+1].
   */
  public void calcCP1(double[][] h, double[][] q1, double[][] q2) {
    double[] d= new double[h.length-1];
    for(int i= 0; i < h.length-1; i++) {
      double dx= h[i+1][0]-h[i][0];
      double dy= h[i+1][1]-h[i][1];
      d[i]= Math.sqrt(dx*dx+dy*dy);
    }
    for(int i= 0; i < h.length; i++) {
      if(i == 0) {
	double dx= h[i+1][0]-h[i][0];
	double dy= h[i+1][1]-h[i][1];
	q1[i][0]= h[i][0]+dx/3.0;
	q1[i][1]= h[i][1]+dy/3.0;
      } else if(i < h.length-1) {
	// For hd's second point (0.05, 0.35) the chord from (0, 0) to (0.10, 0.65) gives cos ≈ 0.152
	// and sin ≈ 0.988, and with left chord length d[0] ≈ 0.354 this puts q2d[0] at about (0.032,
	// 0.233).
	double dx0= h[i+1][0]-h[i-1][0];
	double dy0= h[i+1][1]-h[i-1][1];
	double ds= Math.sqrt(dx0*dx0+dy0*dy0);
	double cos= dx0/ds;
	double sin= dy0/ds;
	q2[i-1][0]= h[i][0]-d[i-1]*cos/3.0;
	q2[i-1][1]= h[i][1]-d[i-1]*sin/3.0;
	q1[i][0]= h[i][0]+d[i]*cos/3.0;
	q1[i][1]= h[i][1]+d[i]*sin/3.0;
      } else {
	double dx= h[i][0]-h[i-1][0];
	double dy= h[i][1]-h[i-1][1];
	q2[i-1][0]= h[i][0]-dx/3.0;
	q2[i-1][1]= h[i][1]-dy/3.0;
      }
    }
  }

  // chord menu for triplet
  public void dispChordMenu3(Graphics g, int n) {
    // Draws a six-by-two chord menu labelled with the root name and a suffix, nothing when playOK
    // is 0; cell 5 names the minor chord nine semitones up over the root and cell 11 the major
    // chord five semitones up over the root, matching the offset table in play3.
    String[] sc= {"", "m", "aug", "dim", "sus4", "Am/C", "0-1-2", "0-2-4",
		  "0-3-6", "0-4-8", "0-5-10", "F/C"};
    if(playOK == 0) return;
    int n0= n%12;
    String cc= getPitchName(n0);
	
    g.setColor(Color.BLUE);
    // This local smenuy hides the field and leaves the top third below the square empty; play3
    // mirrors that by subtracting one from its row index.
    int smenuy= this.smenuy+(h3-this.smenuy)/3; // 上1/3は使わない
    int smenux= w3*3/4;
    for(int i= 0; i <=3; i++) {
      g.drawLine(0, smenuy+(h3-smenuy-1)*i/2, smenux, smenuy+(h3-smenuy-1)*i/2);
    }
    for(int i= 0; i <=6; i++) {
      g.drawLine(smenux*i/6, smenuy, smenux*i/6, h3);
    }
    g.setColor(Color.GREEN);
    for(int i= 0; i < sc.length; i++) {
      int x1= (smenux*(i%6))/6;
      int y1= smenuy+(h3-smenuy)*(i/6+1)/2;
      if(i < 5) g.drawString(cc+sc[i], x1+2, y1-5);
      else if(i == 5) { // Am inversion
	String c1= getPitchName((n0+9)%12);
	g.drawString(c1+"m/ "+cc, x1+2, y1-5);
      } else if(i < 11) g.drawString(cc+sc[i], x1+2, y1-5);
      else {
	String c1= getPitchName((n0+5)%12); // F inversion
	g.drawString(c1+"/ "+cc, x1+2, y1-5);
      }
    }
  }

  // chord menu for 4 notes
  public void dispChordMenu4(Graphics g, int n) {
    // Draws a six-by-three chord menu starting right at smenuy: row 0 the five triads with cell 5
    // blank, rows 1 and 2 the four-note chords in blue; cell order matches the offset table in
    // play4.
    String[] sc= {"", "m", "aug", "dim", "sus4", "", "7", "m7", "aug7", 
		  "dim7", "7sus4", "6", "M7","mM7", "m7b5",
		  "add9", "madd9", "m6"};
    if(playOK == 0) return;
    int n0= n%12;
    String cc= getPitchName(n0);
	
    g.setColor(Color.BLUE);
    int smenuy= this.smenuy;
    int smenux= w3*3/4;
    for(int i= 0; i <=3; i++) {
      g.drawLine(0, smenuy+(h3-smenuy-1)*i/3, smenux, smenuy+(h3-smenuy-1)*i/3);
    }
    for(int i= 0; i <=6; i++) {
      g.drawLine(smenux*i/6, smenuy, smenux*i/6, h3);
    }
    g.setColor(Color.GREEN);
    for(int i= 0; i < sc.length; i++) {
      if(i == 5) continue; // blank
      int x1= (smenux*(i%6))/6;
      int y1= smenuy+(h3-smenuy)*(i/6+1)/3;
      if(i == 6) g.setColor(Color.BLUE);
      g.drawString(cc+sc[i], x1+2, y1-5);
    }
  }

  // for triplet
  public void dispContour(Graphics g, int nmax, int nc) {
    // Draws level boundaries over the plane view: each cell goes into one of nc bands by di/dmax,
    // flx marks a cell whose left neighbour shares its band and fly one whose lower neighbour
    // does, and an edge is drawn only where the flag is false. Cells in the first row and column
    // have no set flags, so those outer edges are drawn as well.
    boolean[][] flx= new boolean[nmax+1][nmax+1];
    boolean[][] fly= new boolean[nmax+1][nmax+1];
    double[] v= new double[3];

    for(int i= 0; i < nmax; i++) {
      for(int j= 0; j < nmax; j++) {
	int k= (int)(di[j][i]/dmax*nc);
	int ki= (int)(di[j+1][i]/dmax*nc);
	if(ki == k) flx[j+1][i]= true;
	ki= (int)(di[j][i+1]/dmax*nc);
	if(ki == k) fly[j][i+1]= true;
      }
    }

    // The corners come from the same projection as the colored cells, so the lines land on cell
    // edges.
    v[0]=-0.5; v[1]=-0.5;
    int[] ps0= convGtoS3(v);
    v[0]=+0.5; v[1]=+0.5;
    int[] ps1= convGtoS3(v);

    int x0= ps0[0];
    int y0= ps0[1];
    int dx= ps1[0]-ps0[0];
    int dy= ps0[1]-ps1[1];
    int y1= y0;
    g.setColor(Color.GREEN);
    for(int i= 0; i < nmax; i++) {
      int y2= y0-dy*(i+1)/nmax;

      int x1= x0;
      for(int j= 0; j < nmax; j++) {
	int x2= x0+dx*(j+1)/nmax;
	if(!fly[j][i])
	    g.drawLine(x1, y1, x2, y1);
	if(!flx[j][i])
	  g.drawLine(x1, y1, x1, y2);
	x1= x2;
      }
      y1= y2;
    }

  }

  // dissonance at the clicked or played point
  public void dispDis(MouseEvent e, int mode) {  // mode= 0: click, 1: play
    // In the flat views, stores in disso the normalized dissonance at a grid point for paint3 to
    // print. Mode 0 inverts the click through convS3toG and ignores clicks beyond a small
    // tolerance outside the square; mode 1 places note2 and note3 on the axes as (f -
    // f0)/((range-1)·f0) - 0.5.
    if(view3D == 1) return;
    if(f0 == 0.0) return;

    int ma= 10*(range-1);
    int n2= N2;
    int[] ps= new int[2];
    double[] q= new double[3];
    if(mode == 0) {   
      ps[0]= e.getX();
      ps[1]= e.getY();
      q= convS3toG(ps);
      if(Math.abs(q[0]) > 0.501 || Math.abs(q[1]) > 0.501) return;
    } else {
      q[0]= (440.0*Math.pow(2.0, (note2-69)/12.0)-f0)/((range-1)*f0)-0.5;
      q[1]= (440.0*Math.pow(2.0, (note3-69)/12.0)-f0)/((range-1)*f0)-0.5;
    }

    // Coordinates -0.5 to 0.5 map to indices 0 to ma·n2 and are clamped; with range 2 that is 0 to
    // 200, so the center of the square, ratio 1.5 on both axes, reads di[100][100].
    int p0= (int)((q[0]+0.5)*ma*n2);
    if(p0 < 0) p0= 0;
    if(p0 > ma*n2) p0= ma*n2;
    int p1= (int)((q[1]+0.5)*ma*n2);
    if(p1 < 0) p1= 0;
    if(p1 > ma*n2) p1= ma*n2;
    disso= di[p0][p1]/dmax;
    repaint();
  }

  // for triplet
  public void dispLegend(Graphics g, int y1, int nc) {
    // Draws the color scale beside the plane view: nc+1 bands stacked upward from y1 over a third
    // of the panel height, colored as in paint3 from red at 0 to white at 1, with every second
    // level labelled.
    int x= 22;
    int w= 20;

    for(int i= 0; i <= nc; i++) {
      int y2= y1-h3/3*i/nc;
      float xx= (float)i/(float)nc;
      g.setColor(new Color(1.0f, xx, xx));
      if(i > 0) g.fillRect(x, y2, w, h3/3/nc);	
      g.setColor(Color.GREEN);
      g.drawLine(x, y2, x+w, y2);
      g.setColor(Color.BLUE);
      if(i%2 == 0) g.drawString(""+xx, 2, y2+5);
    }
    g.setColor(Color.GREEN);
    g.drawRect(x, y1-h3/3, w, h3/3);
  }


  /**
   * Pitch names are drawn only for range 2 or less, where the semitone ticks are furthest apart.
   */
  public void dispPitchName(Graphics g, int n, int x, int y) {
    if(range > 2) return;
    String s= getPitchName(n%12);
    g.setColor(Color.GREEN);
    g.drawString(s, x, y);
  }

  // dispScore(5線譜)
  public void dispScore(Graphics g) {
    // nt1 gives each pitch class its letter step above C (C and C# 0, D 1, up to B 6), and sgn
    // marks the classes written with a sharp.
    int[] nt1= {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6, 7};
    int[] sgn= {0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 0};
    int[] set= {note1, note2, note3, note4};

    int n0= 0; // 直前の音符の位置
    int sh= 2; // 横方向ずらし（1: なし, 2: あり）
    int w= 2, dw= 5, dh= 10; // 音符半径の割合，横方向の分割数，縦方向の分割数
    int x0= w3*3/4, y0= smenuy;
    int xw= w3-x0, yh= h3-y0;
    int dx= xw/2/dw;
    int dy= yh/dh;
    int rw= dx/w, rh= dy/w;
    g.setColor(Color.BLUE);

    // edge line
    g.drawRect(x0, y0, xw-1, yh-1);

    // Gクレフ
    g.drawImage(imgG, x0+2, y0+8, xw/2, yh*8/9, this);

    // Of the positions 2 to 9, counted up from the bottom in tenths of the area, 3 to 7 are the
    // five staff lines and 2, 8 and 9 short ledger stubs; step 0, middle C, sits on position 2.
    for(int i= 2; i <=9; i++) {
      int yn= h3-(yh*i/dh);
      if(i >= 3 && i <= 7) g.drawLine(x0+10, yn, w3-15, yn);
      else g.drawLine(x0+xw/2, yn, x0+xw*7/10, yn);
    }

    // draw note
    for(int i= 0; i < set.length; i++) {
      int c= set[i]%12;
      int n= set[i]/12;
      if(set[i] == 0) break;
      // y counts letter steps above middle C, whose octave is MIDI octave 5; each step is half a
      // line spacing, so MIDI 64 (E) gives y 2, one line above middle C. The loop stops at the
      // first unset note.
      int y= nt1[c]+(n-5)*7;
      int ny= h3-(yh*2/dh)-(yh*y/(dh*2))-1;
      int nx= x0+xw/2+xw/2/dw;
      // A head exactly one step above the previous one moves right by dx so seconds do not
      // overlap, and sh alternates so the next head in a cluster returns left; the sharp goes left
      // of an unshifted head and right of a shifted one.
      if(y == n0+1 && sh == 1) { sh= 2; nx += dx; }
      else { sh= 1; }
      g.setColor(Color.GREEN);
      g.fillOval(nx-rw, ny-rh, 2*rw, 2*rh);
      g.setColor(Color.RED);
      if(sgn[c] == 1) {  // sharp
	int xx= sh == 1? nx-dx: nx+dx;
	g.drawString("#", xx-rw, ny+dy/2);
      }
      // Heads more than four steps below middle C fall under the drawn lines, so the incomplete
      // mark is printed.
      if(y < -4) g.drawString("不完全", x0, y0+10);
      n0= y;
    }
  }

  // for gakuon
  public void dispSpectrum(Graphics g) {
    // Overlays the partial spectrum on the curve panel: one red line per partial at its f2b ratio
    // with height damp^k for the k-th partial. With six harmonics and damping 0.9 the heights are
    // 1, 0.9, 0.81, 0.729, 0.656 and 0.590.
    int xoff= w1/2;
    int yoff= h1*2/3;
    if(param0 > 2) {
      xoff= w1/5; yoff= h1-2;
    }
    int xw= w1-xoff;
    int yh= yoff;
    int xtk= xw/10, ytk= yh/8;
    int x0= xoff+xtk, y0= yoff-ytk;
    
    // The axis runs to the last ratio plus 2, which covers every line when the ratios are listed
    // in rising order.
    int nmax= (int)f2b[ntone-1]+2;

    g.setColor(new Color(0xffcccc)); // background
    g.fillRect(xoff, 2, xw-2, yh-2);
    g.setColor(Color.BLACK);
    g.drawString("周波数ｽﾍﾟｸﾄﾙ", xoff+xw/2, 15);
    g.drawLine(x0, ytk/2, x0, y0);  
    g.drawLine(x0, y0, w1-xtk, y0);  // x-axis
    for(int i= 0; i <=nmax; i++) {
      int x1= x0+(xw-2*xtk)*i/nmax;
      g.drawLine(x1, y0, x1, y0+3);
      if(i%5==0) g.drawString(""+i, x1-3, yoff-2);
    }
    for(int i= 0; i <= 2; i++) {
      int y1= y0-(yh-2*ytk)*i/2;
      g.drawLine(x0, y1, x0-3, y1);
      g.drawString(""+i/2.0, xoff+2, y1+3);
    }
    g.setColor(Color.RED);
    double y= 1.0;
    for(int i= 0; i < ntone; i++) {
      int x1= x0+(int)((xw-2*xtk)*f2b[i]/nmax);
      g.drawLine(x1, y0-(int)((yh-2*ytk)*y+0.5), x1, y0);
      y *= damp;
    }
  }

  public void errMes(String smes) {
    JOptionPane.showMessageDialog(parent, smes, "error", 
				  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Returns the critical bandwidth at f from the hb curve: it finds the first segment whose right
   * end is at least f, turns f into its linear fraction t across that segment, and evaluates the
   * segment's Bézier y with t as the curve parameter. For 250 Hz, t is 0.5 within 0–500 Hz. Above
   * 5000 Hz, which upper partials can reach, the last two points are extended as a line, so 6000
   * Hz gives 890 + 210·1 = 1100 Hz.
   */
  public double getBW(double f) { // bandwidth
    int j= 1;
    for(j= 1; j <= hb.length-1; j++) {
      if(f <= hb[j][0]) break;
    }
    double fb= 0.0;
    if(j <= hb.length-1) {  // f <= 5000Hz
    double t= (f-hb[j-1][0])/(hb[j][0]-hb[j-1][0]);
    fb= hb[j-1][1]*(1-t)*(1-t)*(1-t)+q1b[j-1][1]*3*(1-t)*(1-t)*t+
      q2b[j-1][1]*3*(1-t)*t*t+hb[j][1]*t*t*t;
    } else {
      double t= (f-hb[j-1][0])/(hb[j-1][0]-hb[j-2][0]);
      double y1= hb[j-2][1];
      double y2= hb[j-1][1];
      fb= y2+(y2-y1)*t;
    }
    return fb;
  }

  /**
   * Dissonance of a lower pure tone f0 and a higher f1: their difference in bandwidths, t, is read
   * off the hd curve the same way getBW reads hb, so for t = 0.25 the segment 0.20–0.30 is used
   * with t0 = 0.5. It is 0 unless f1 is strictly higher and 0 beyond t = 1.2, so callers pass the
   * pair in rising order or sum both orders.
   */
  public double getDis(double f0, double f1, double bw) {
    if(f1 <= f0) return 0.0;

    double di= 0.0;
    double t= (f1-f0)/bw;
    int j= 1;
    for(j= 1; j <= hd.length-1; j++) {
      if(t <= hd[j][0]) break;
    }
    if(j <= hd.length-1) {  // f1-f0 <= 1.2*bw
    double t0= (t-hd[j-1][0])/(hd[j][0]-hd[j-1][0]);
    di= hd[j-1][1]*(1-t0)*(1-t0)*(1-t0)+q1d[j-1][1]*3*(1-t0)*(1-t0)*t0+
      q2d[j-1][1]*3*(1-t0)*t0*t0+hd[j][1]*t0*t0*t0;
    }
    return di;
  }

  /**
   * Dissonance of two harmonic tones: every partial pair (i·f0, j·f2root) for i and j from 1 to
   * ntone adds getDis weighted by damp^(i-1)·damp^(j-1), with the bandwidth taken at the lower
   * partial. The first double loop covers pairs where the f2root partial is higher and the second
   * those where the f0 partial is higher; equal partials add nothing, and swapping the arguments
   * gives the same sum. With ntone 2 and damp 0.9 the four weights are 1, 0.9, 0.9 and 0.81.
   */
  public double getDis2(double f0, double f2root) {  // harmonic overtones
    double ds= 0.0;
    double dr1= 1.0;
    for(int i1= 1; i1 <= ntone; i1++) { // f1
      double f2= f2root*i1;
      double dr= 1.0;
      for(int i2= 1; i2 <= ntone; i2++) { // f2
	double ff1= f0*i2;
	ds += getDis(ff1, f2, getBW(ff1))*dr*dr1;
	dr *= damp; // damping rate
      }
      dr1 *= damp;
    }
    double ds1= 0.0;
    double dr2= 1.0;
    for(int i2= 1; i2 <= ntone; i2++) { // f2
      double ff1= f0*i2;
      double dr= 1.0;
      for(int i1= 1; i1 <= ntone; i1++) { // f1
	double f2= f2root*i1;
	ds1 += getDis(f2, ff1, getBW(f2))*dr*dr2;
	dr *= damp; // damping rate
      }
      dr2 *= damp;
    }
    return ds+ds1;
  }

  /**
   * Same double sum as getDis2 but with the partial ratios in f2b instead of integer multiples;
   * the parameter fr is the second fundamental in hertz and hides the field of that name.
   */
  public double getDis2a(double f0, double fr) {  // fr for gakuon
    double ds= 0.0;
    double dr1= 1.0;
    for(int i1= 1; i1 <= ntone; i1++) { // f1
      double f2= fr*f2b[i1-1];
      double dr= 1.0;
      for(int i2= 1; i2 <= ntone; i2++) { // f2
	double ff1= f0*f2b[i2-1];
	ds += getDis(ff1, f2, getBW(ff1))*dr*dr1;
	dr *= damp; // damping rate
      }
      dr1 *= damp;
    }
    double ds1= 0.0;
    double dr2= 1.0;
    for(int i2= 1; i2 <= ntone; i2++) { // f2
      double ff1= f0*f2b[i2-1];
      double dr= 1.0;
      for(int i1= 1; i1 <= ntone; i1++) { // f1
	double f2= fr*f2b[i1-1];
	ds1 += getDis(f2, ff1, getBW(f2))*dr*dr2;
	dr *= damp; // damping rate
      }
      dr2 *= damp;
    }
    return ds+ds1;
  }

  /**
   * Reads the root frequency from cb11 as hertz or as a pitch name with an optional octave digit,
   * and sets playOK and the play label to match. It returns 0 after an error dialog for an unknown
   * name or a frequency outside (0, 5000] Hz.
   */
  public double getF0() {
    double cf_tmp= 0.0;
    int oct= 4;
    String sf= (String)cb11.getSelectedItem();
    // skip later part
    int p0= sf.indexOf(" ");
    // The text after the first space is dropped, so the combo entries reduce to a bare name.
    if(p0 >=0) sf= sf.substring(0, p0);

    playOK= 0;
    lab15.setText("play 不可");
    try {  // try decimal number
      cf_tmp= Double.parseDouble(sf);
    } catch (Exception e) { // try piano input
      // A digit 1–7 in the second character is the octave and is cut out, so "C3#" becomes octave
      // 3 with name "C#"; without it octave 4 is used.
      if(sf.length() > 1) {
	for(int i1= 1; i1 < 8; i1++) {
	  if(sf.substring(1, 2).equals(""+i1)) {
	    oct= i1;
	    System.out.println("oct="+oct);
	    if(sf.length() == 2) sf= sf.substring(0, 1);
	    else sf= sf.substring(0, 1)+sf.substring(2);
	    break;
	  }
	}
      }
      int i= 0;
      for(i= 0; i < nam.length; i++) {
	if(sf.equals(nam[i])) break;
      }
      if(i >= nam.length) { // unknown pitch name
	errMes("根音の周波数："+sf);
	return 0.0;
      }
      // Piano key numbering with middle C at 60: "A" gives 69 and 440 Hz, "C5" gives 72 and about
      // 523.3 Hz.
      double xp= 60+(oct-4)*12+nt[i]; // piano number

      cf_tmp= 440.0*Math.pow(2.0, (xp-69)/12.0);
    }
    if(cf_tmp <= 0.0 || cf_tmp > 5000.0) {
      errMes("根音の周波数："+cf_tmp);
      return 0.0;
    }
    // Choosing C gives 261.63 Hz, which is playable, while typing 262 lands about 0.025 semitone
    // sharp, outside the 0.01 tolerance, and is not.
    double xp= Math.log(cf_tmp/440.0)/Math.log(2.0)*12.0+69.0;
    if(Math.abs(xp-Math.round(xp)) < 0.01) {
      playOK= 1;
      lab15.setText("play 可");
    } else {
      playOK= 0;
      lab15.setText("play 不可");
    }

    return cf_tmp;
  }


  /**
   * Fourth-note frequency cb16's index semitones above f0, so index 7 gives f0·2^(7/12) ≈
   * 1.498·f0.
   */
  public double getF4() {
    int nh= cb16.getSelectedIndex();
    return f0*Math.pow(2.0, nh/12.0);
  }

  /**
   * Returns the first name in nam with offset n, or an empty string when n is outside 0–11.
   */
  public String getPitchName(int n) {
    String sn= "";
    for(int i= 0; i < nam.length; i++) {
      if(n == nt[i]) { sn= nam[i]; break; }
    }
    return sn;
  }

  // f1-f2 for puretone
  public void paint11(Graphics g) {
    // Draws the pure-tone curve of every root in fr: thirteen equal columns each stand for one
    // semitone, so x is log2(f1/f0) times twelve columns and the ratio ticks 1.0, 1.1, … follow
    // that log scale. Each curve keeps its root's bandwidth and samples the upper tone from ratio
    // 1 until it passes the right edge near 2^(13/12) ≈ 2.12.
    d1x= w1/10;
    d1y= h1/8;
    x10= d1x;
    y10= h1-d1y;

    int nt= 13;
    int s2= 10;
    int ds= 10;
    int x0= 0, y0= 0;

    // x-axis
    for(int i= 0; i <= nt; i++) {
      int x1= d1x+(w1-2*d1x)*i/nt;
      g.setColor(Color.GRAY);
      g.drawLine(x1, d1y, x1, h1-d1y);
      g.setColor(Color.BLACK);
      g.drawString(""+i, x1-5, d1y-3);
    }
    for(int i= 0; i <= nt; i++) {
      int x1= d1x+(int)((w1-2*d1x)*12/nt*Math.log(1+i/10.0)/Math.log(2.0));
      if(x1 > w1-d1x) break;
      g.setColor(Color.BLUE);
      g.drawLine(x1, h1-d1y, x1, h1-d1y-5);
      g.setColor(Color.BLACK);
      g.drawString(""+(1.0+i/10.0), x1-8, h1-d1y+12);
    }
    // y-axis
    for(int i= 0; i <= ds; i++) {
      int y1= h1-d1y-(h1-2*d1y)*i/ds;
      g.setColor(Color.GRAY);
      g.drawLine(d1x, y1, w1-d1x, y1);
      g.setColor(Color.BLACK);
      if(i%2 == 0) g.drawString(""+i/10.0, d1x/2, y1+5);
    }
    // edge
    g.setColor(Color.BLACK);
    g.drawRect(d1x, d1y, w1-2*d1x, h1-2*d1y);
    // memo
    g.setColor(Color.BLUE);
    g.drawString("12音平均律（半音単位）", w1/2, d1y/2);
    g.drawString("周波数比", w1/2, h1-6);
    g.drawString("不協和度", 2, d1y*2/3);

    // base freq
    for(int k= 0; k < nfr; k++) {
      // f0 is overwritten here, so after painting it holds the last root in fr.
      f0= fr[k];
      g.setColor(cc[k]);
      int x1= d1x+(w1-2*d1x)*10/nt;
      int y1= d1y+(h1-2*d1y)*(k+1)/ds;
      g.drawLine(x1+2, y1-5, x1+20, y1-5);
      g.drawString(df1.format(f0)+" Hz", x1+25, y1);
      double bw= getBW(f0);
      for(int i= 0; i < nt; i++) {
	for(int j= 0; j <= s2; j++) {
	  // i·s2+j runs over 130 steps of 1.2/130 in ratio; no line is drawn at j = 0 because that
	  // point repeats the last point of the previous block.
	  double f1= f0*(1.0+1.2*(i*s2+j)/(nt*s2));
	  double dd= getDis(f0, f1, bw);

	  int x2= x10+(int)((w1-2*d1x)*12/nt*Math.log(f1/f0)/Math.log(2));
	  if(x2 > w1-d1x) break;
	  int y2= y10-(int)((y10-d1y)*dd);
	  if(j > 0) g.drawLine(x0, y0, x2, y2);
	  x0= x2; y0= y2;
	}
      }
    }
  }

  // f1-f2 for 12 or gakuon
  public void paint12(Graphics g) {
    // Draws the musical-tone curve of f2/f1 from 1 to range on a linear axis with ten columns per
    // unit of ratio; the surface modes give the smaller panel a taller margin.
    d1x= w1/10;
    d1y= h1/8;
    if(param0 >= 3) d1y= (int)(d1y*1.5);
    x10= d1x;
    y10= h1-d1y;

    int nt= 10*(range-1);
    int ds= 10;
    int s2= 20;
    int x0= 0, y0= 0;
    
    // x-axis
    for(int i= 0; i <= nt; i++) {
      int x1= d1x+(w1-2*d1x)*i/nt;
      g.setColor(Color.GRAY);
      if(i%10 == 0) g.setColor(Color.BLACK);
      g.drawLine(x1, d1y, x1, h1-d1y);
      g.setColor(Color.BLACK);
      if(i%5 == 0) g.drawString(""+(1.0+i/10.0), x1-5, h1-d1y+12);
    }
    // x-axis(semitone)
    int nta= (int)(Math.log(f0/440.0)/Math.log(2.0)*12.0+69.0-0.01)+1;
    // nta is the lowest MIDI note at or above f0: subtracting 0.01 before truncating and adding 1
    // keeps an exact note, so 261.63 Hz gives 60 and 270 Hz gives 61, and the semitone ticks start
    // at that note's pixel offset dr.
    double f440= 440.0*Math.pow(2.0, (nta-69)/12.0);
    int dr= (int)((w1-2*d1x)*(f440/f0-1.0)/(range-1));
    for(int i= -1; i <= 12*(range-1)+1; i++) {
      int x1= d1x+dr+(int)((w1-2*d1x)/(range-1.0)*(Math.pow(2.0, i/12.0)-1.0));
      if(x1 >= w1) break;
      g.setColor(Color.BLUE);
      g.drawLine(x1, d1y, x1, d1y-3);
      g.setColor(Color.BLACK);
      if(i%6 == 0) g.drawString(""+(nta+i), x1-5, d1y-4);
    }
    // y-axis
    for(int i= 0; i <= ds; i++) {
      int y1= h1-d1y-(h1-2*d1y)*i/ds;
      g.setColor(Color.GRAY);
      g.drawLine(d1x, y1, w1-d1x, y1);
      g.setColor(Color.BLACK);
      if(i%2 == 0) g.drawString(""+i/10.0, d1x/param0, y1+5);
      // The top two rows show the notes played: f2 with a line at its ratio when play2 set a pair,
      // and f1 at the left edge.
      if(i == ds-2 || i == ds-1) {
	if(i == ds-2 && note2 > 0 && note3 == 0) {  // click
	  g.setColor(Color.BLUE);
	  double f2= 440.0*Math.pow(2.0, (note2-69)/12.0);
	  g.drawString("f2 = "+df1.format(f2)+" Hz ("+note2+")", w1*3/5, y1);
	  int x2= x10+(int)((w1-2*d1x)*(f2-f0)/((range-1)*f0));
	  g.drawOval(x2-2, d1y-2, 4, 4);
	  g.drawLine(x2, d1y, x2, y10);
	} else if(i == ds-1 && note1 > 0) {  // click
	  g.setColor(Color.RED);
	  g.drawString("f1 = "+df1.format(f0)+" Hz ("+note1+")", w1*3/5, y1);
	  g.drawOval(x10-2, d1y-2, 4, 4);
	}
      }
    }

    // edge
    g.setColor(Color.BLACK);
    g.drawRect(d1x, d1y, w1-2*d1x, h1-2*d1y);
    // memo
    g.setColor(Color.BLUE);
    g.drawString("12音平均律（半音単位）", w1/2, d1y/2);
    g.drawString("周波数比　f2／f1", w1/2, h1-6);
    g.drawString("不協和度", 2, d1y/2);

    // base freq
    g.setColor(Color.RED);
    {
      // This local dmax hides the surface's field; with range 2 there are 201 samples 0.005 apart
      // in ratio, and the curve is scaled so its highest sample touches the top.
      double dmax= 0.0;
      double[] ddx= new double[nt*s2+1];
      for(int i= 0; i <= nt*s2; i++) {
	double f1= f0*(1.0+(range-1.0)*i/nt/s2);
	double dd;
	// param1 0 uses integer harmonics; any other value uses the partial list f2b.
	if(param1 == 0) 
	  dd= getDis2(f0, f1);  // major 
	else 
	  dd= getDis2a(f0, f1); // gakuon
	ddx[i]= dd;
	if(dd > dmax) dmax= dd;
      }
      for(int i= 0; i <= nt*s2; i++) {
	int x1= x10+(w1-2*d1x)*i/nt/s2;
	int y2= y10-(int)((y10-d1y)*ddx[i]/dmax);
	if(i > 0) g.drawLine(x0, y0, x1, y2);
	x0= x1; y0= y2;
	
      }
    }
    // spectrum paint
    if(mOn == 1) dispSpectrum(g);
  }

  // 12 or gakuon(d-dissona)
  public void paint21(Graphics g) {
    // Draws the hd curve by sampling each Bézier segment at eleven parameter values; x is scaled
    // by the last abscissa 1.2, matching twelve columns of 0.1, and y is dissonance 0–1.
    d2x= w2/10;
    d2y= h2/8;
    if(param0 >= 3) d2y= (int)(d2y*1.5);
    x20= d2x;
    y20= h2-d2y;

    int nt= 12;
    int ds= 10;
    int s2= 10;
    int x0= 0, y0= 0;
    double[] v= new double[2];

    // x-axis
    for(int i= 0; i <= nt; i++) {
      int x1= d2x+(w2-2*d2x)*i/nt;
      g.setColor(Color.GRAY);
      g.drawLine(x1, d2y, x1, h2-d2y);
      g.setColor(Color.BLACK);
      if(i%2 == 0) g.drawString(""+i/10.0, x1-5, h2-d2y+12);
    }
    // y-axis
    for(int i= 0; i <= ds; i++) {
      int y1= h2-d2y-(h2-2*d2y)*i/ds;
      g.setColor(Color.GRAY);
      g.drawLine(d2x, y1, w2-d2x, y1);
      g.setColor(Color.BLACK);
      if(i%2 == 0) g.drawString(""+i/10.0, d2x/5, y1+5);
    }
    // edge
    g.setColor(Color.BLACK);
    g.drawRect(d2x, d2y, w2-2*d2x, h2-2*d2y);
    // memo
    g.setColor(Color.BLUE);
    g.drawString("周波数差／臨界帯域幅", w2/3, h2-2);
    g.drawString("不協和度", 2, d2y*2/3);

    // base freq
    g.setColor(Color.RED);
    // Each segment starts where the previous one ended, so skipping the line at i = 0 leaves no
    // gap.
    for(int j= 0; j < hd.length-1; j++) {
      for(int k= 0; k < 2; k++) {
	q0[k]= hd[j][k];
	q1[k]= q1d[j][k];
	q2[k]= q2d[j][k];
	q3[k]= hd[j+1][k];
      }
      for(int i= 0; i <= s2; i++) {
	double t= (double)i/(double)s2;
	for(int k= 0; k < 2; k++) {
	  v[k]= q0[k]*(1-t)*(1-t)*(1-t)+q1[k]*3*(1-t)*(1-t)*t+
	    q2[k]*3*(1-t)*t*t+q3[k]*t*t*t;
	}
	int x1= x20+(int)((w2-2*d2x)*v[0]/hd[hd.length-1][0]);
	int y1= y20-(int)((y20-d2y)*v[1]);
	if(i > 0) g.drawLine(x0, y0, x1, y1);
	x0= x1; y0= y1;
      }
    }
  }

  // 12 or gakuon(bw)
  public void paint22(Graphics g) {
    // Draws the hb curve the same way, 0–5000 Hz across and 0–1000 Hz of bandwidth up.
    d2x= w2/10;
    d2y= h2/8;
    if(param0 >= 3) d2y= (int)(d2y*1.5);
    x20= d2x;
    y20= h2-d2y;

    int nt= 10;
    int ds= 10;
    int s2= 10;
    int x0= 0, y0= 0;
    double[] v= new double[2];

    // x-axis
    for(int i= 0; i <= nt; i++) {
      int x1= d2x+(w2-2*d2x)*i/nt;
      g.setColor(Color.GRAY);
      g.drawLine(x1, d2y, x1, h2-d2y);
      g.setColor(Color.BLACK);
      if(i%2 == 0) g.drawString(""+i*500, x1-5, h2-d2y+12);
    }
    // y-axis
    for(int i= 0; i <= ds; i++) {
      int y1= h2-d2y-(h2-2*d2y)*i/ds;
      g.setColor(Color.GRAY);
      g.drawLine(d2x, y1, w2-d2x, y1);
      g.setColor(Color.BLACK);
      if(i%2 == 0) g.drawString(""+i*100, d2x/5, y1+5);
    }
    // edge
    g.setColor(Color.BLACK);
    g.drawRect(d2x, d2y, w2-2*d2x, h2-2*d2y);
    // memo
    g.setColor(Color.BLUE);
    g.drawString("中心周波数（Hz）", w2/3, h2-2);
    g.drawString("臨界帯域幅（Hz）", 2, d2y*2/3);

    // base bandwidth
    g.setColor(Color.RED);
    for(int j= 0; j < hb.length-1; j++) {
      for(int k= 0; k < 2; k++) {
	q0[k]= hb[j][k];
	q1[k]= q1b[j][k];
	q2[k]= q2b[j][k];
	q3[k]= hb[j+1][k];
      }
      for(int i= 0; i <= s2; i++) {
	double t= (double)i/(double)s2;
	for(int k= 0; k < 2; k++) {
	  v[k]= q0[k]*(1-t)*(1-t)*(1-t)+q1[k]*3*(1-t)*(1-t)*t+
	    q2[k]*3*(1-t)*t*t+q3[k]*t*t*t;
	}
	int x1= x20+(int)((w2-2*d2x)*v[0]/hb[hb.length-1][0]);
	int y1= y20-(int)((y20-d2y)*v[1]/1000);
	if(i > 0) g.drawLine(x0, y0, x1, y1);
	x0= x1; y0= y1;
      }
    }

    // 半音・全音・短3度の周波数差
    g.setColor(Color.GREEN);
    // The green lines are the frequency gaps of a semitone, whole tone and minor third,
    // f·(2^(k/12)-1), growing linearly from the origin; at 5000 Hz the semitone gap is about 297
    // Hz, and wherever a line lies below the red curve that interval fits inside one critical
    // band.
    int y1= y20-(int)((y20-d2y)*(500*10)*(Math.pow(2.0, 1.0/12.0)-1.0)/1000);
    g.drawLine(x20, y20, w2-d2x, y1);
    g.drawString("半音", w2-d2x+2, y1);
    y1= y20-(int)((y20-d2y)*(500*10)*(Math.pow(2.0, 2.0/12.0)-1.0)/1000);
    g.drawLine(x20, y20, w2-d2x, y1);
    g.drawString("全音", w2-d2x+2, y1);
    y1= y20-(int)((y20-d2y)*(500*10)*(Math.pow(2.0, 3.0/12.0)-1.0)/1000);
    g.drawLine(x20, y20, w2-d2x, y1);
    g.drawString("短3度", w2-d2x+2, y1);
  }

  // f1-f2-f3
  public void paint3(Graphics g) {
    // Draws the surface over the unit square of (f2, f3) ratios, each axis running from 1 to
    // range; the flat views move the center up to make room for the menu and staff.
    d3x= w3/10;d3y= h3/40;
    x30= w3/2; y30= h3/2; if(view3D == 0) y30= h3*45/100; 

    int nt= 10*(range-1);
    int s2= N2;

    int x0= 0, y0= 0;
    int[] p1= new int[2];
    double[] v= new double[3];

    double fx= f0, fy= f0;
    double f01= getF4();
    double d14= 0.0, d24= 0.0, d34= 0.0; // dissonance with f4
    int nc= 20;

    // A rebuild covers (10·(range-1)·20+1)² points, 40401 for range 2, each needing several
    // getDis2 calls, so it runs only when calc3Flag is 0. Each point sums the pairs f1–f2, f1–f3
    // and f2–f3, plus in mode 4 the pairs with the fixed fourth note f01, all with integer
    // harmonics whatever param1 is.
    if(calc3Flag == 0) {
      dmax= 0.0;
      if(param0 == 4) d14= getDis2(f0, f01);
      for(int i= 0; i <= nt*s2; i++) {
	fx= f0*(1.0+(range-1.0)*i/nt/s2);
	double dx= getDis2(f0, fx);
	if(param0 == 4) {
	  if(fx<f01) d24= getDis2(fx, f01);
	  else d24= getDis2(f01, fx);
	}
	for(int j= 0; j <= nt*s2; j++) {
	  fy= f0*(1.0+(range-1.0)*j/nt/s2);
	  double dy= getDis2(f0, fy);        
	  double dz;
	  if(fx < fy) dz= getDis2(fx, fy);
	  else dz= getDis2(fy, fx);
	  if(param0 == 4) {
	    if(fy<f01) d34= getDis2(fy, f01);
	    else d34= getDis2(f01, fy);
	  }
	  double dsum= dx+dy+dz+d14+d24+d34;
	  di[i][j]= dsum;
	  if(dsum > dmax) dmax= dsum;
	}
      }
      calc3Flag= 1;
    }
    // The axes are rebuilt on every paint so new angles take effect, and sf makes the square two
    // thirds of the panel width before zoom.
    setSC3(); // set coefficent
    sf= w3/1.5;
    if(view3D == 1) sf *= sf3;

    g.setColor(Color.BLACK);
    v[0]=  -0.5; v[1]=  -0.5;
    int[] ps0= convGtoS3(v);
    // smenuy, 38 pixels below the square's near corner, is also read by play3 and play4, so clicks
    // rely on the last paint.
    smenuy= ps0[1]+38;
    v[0]=  +0.5; v[1]=  -0.5;
    int[] ps1= convGtoS3(v);
    v[0]=  -0.5; v[1]=  +0.5;
    int[] ps2= convGtoS3(v);
    v[0]=  +0.5; v[1]=  +0.5;
    int[] ps3= convGtoS3(v);

    g.drawLine(ps0[0], ps0[1], ps1[0], ps1[1]);
    g.drawLine(ps1[0], ps1[1], ps3[0], ps3[1]);
    g.drawLine(ps3[0], ps3[1], ps2[0], ps2[1]);
    g.drawLine(ps2[0], ps2[1], ps0[0], ps0[1]);
    g.drawOval(ps0[0]-2, ps0[1]-2, 4, 4);
    g.drawString("1", ps0[0]-10, ps0[1]+15);
    g.drawString("α = "+alpha, 10, 15);
    g.drawString("β = "+beta, 10, 30);
    if(view3D != 1) {
      g.drawString("f2/f1="+range, ps1[0]-10, ps1[1]+20);
      g.drawString("f3/f1="+range, ps2[0]-45, ps2[1]+6);
      g.drawString("dis = "+df3.format(disso), 5, ps0[1]+35);
      for(int i= 0; i <= nt; i++) {
	int dp= 2;
	if(i%10 == 0) dp= 5;
	for(int k= 0; k < 2; k++) {
	  p1[k]= ps0[k]+(ps1[k]-ps0[k])*i/nt;
	}
	g.drawLine(p1[0], p1[1], p1[0], p1[1]+dp);
	if(i > 0 && i < nt && i%10 == 0)
	  g.drawString(""+(1+i/10), p1[0]-2, p1[1]+20);
	for(int k= 0; k < 2; k++) {
	  p1[k]= ps0[k]-(ps0[k]-ps2[k])*i/nt;
	}
	g.drawLine(p1[0], p1[1], p1[0]-dp, p1[1]);
	if(i > 0 && i < nt && i%10 == 0)
	  g.drawString(""+(1+i/10), p1[0]-15, p1[1]+5);
      }

      // base freq scale..
      int note0= (int)(Math.log(f0/440.0)/Math.log(2.0)*12.0+69.0-0.01)+1;
      // Semitone ticks along the top edge for f2 start at the first note at or above f0, as in
      // paint12.
      double f = 440.0*Math.pow(2.0, (note0-69)/12.0);
      int dr= (int)((ps1[0]-ps0[0])*(f/f0-1.0)/(range-1));
      for(int i= 0; i <= 12*(range-1); i++) {
	int x1= ps0[0]+dr+(int)((ps1[0]-ps0[0])/(range-1.0)*
				(Math.pow(2.0, i/12.0)-1.0));
	if(x1 >= ps1[0]+3) break;
	g.setColor(Color.BLUE);
	g.drawLine(x1, ps2[1], x1, ps2[1]-5);
	g.setColor(Color.BLACK);
	if(i%6 == 0) g.drawString(""+(note0+i), x1-5, ps2[1]-6);
	dispPitchName(g, note0+i, x1-5, ps2[1]-16);

      }
      // The same semitone ticks run up the right edge for f3.
      int dr1= (int)((ps0[1]-ps2[1])*(f/f0-1.0)/(range-1));
      for(int i= 0; i <= 12*(range-1); i++) {
	int y1= ps0[1]-dr1-(int)((ps0[1]-ps2[1])/(range-1.0)*
				 (Math.pow(2.0, i/12.0)-1.0));
	if(y1 < ps2[1]-3) break;
	g.setColor(Color.BLUE);
	g.drawLine(ps1[0], y1, ps1[0]+5, y1);
	g.setColor(Color.BLACK);
	if(i%6 == 0) g.drawString(""+(note0+i), ps1[0]+10, y1+4);
	dispPitchName(g, note0+i, ps1[0]+25, y1+4);
      }
      // menu
      if(param0 == 3) dispChordMenu3(g, note0);  // 3N
      else { dispChordMenu4(g, note0); }  // 4N
    } else { // 3D
      // In the wireframe view play3 and play4 return at once, which the label reports.
      if(playOK == 1) lab15.setText("play 可（3重音:不可）");
      // zoom
      g.setColor(Color.GREEN);
      g.drawRect(w3-50, 2, 48, 28);
      g.drawString("β", w3-30, 20);
      g.drawRect(w3-50, 32, 48, 28);
      g.drawString("Ｈ", w3-30, 50);
      g.drawRect(w3-50, 62, 48, 28);
      g.drawString("Zoom", w3-40, 80);
      g.setColor(Color.BLACK);
      g.drawString("f2/f1="+range, ps1[0]-10, ps1[1]+15);
      g.drawString("f3/f1="+range, ps2[0]-10, ps2[1]+15);
      // grids
      for(int i= 0; i <= nt; i++) {
	int dp= 2;
	if(i%10 == 0) dp= 5;
	for(int k= 0; k < 2; k++) {
	  p1[k]= ps0[k]+(ps1[k]-ps0[k])*i/nt;
	}
	g.drawLine(p1[0], p1[1], p1[0], p1[1]+dp);
	for(int k= 0; k < 2; k++) {
	  p1[k]= ps1[k]+(ps3[k]-ps1[k])*i/nt;
	}
	g.drawLine(p1[0], p1[1], p1[0], p1[1]+dp);
	for(int k= 0; k < 2; k++) {
	  p1[k]= ps3[k]+(ps2[k]-ps3[k])*i/nt;
	}
	g.drawLine(p1[0], p1[1], p1[0], p1[1]+dp);
	for(int k= 0; k < 2; k++) {
	  p1[k]= ps2[k]+(ps0[k]-ps2[k])*i/nt;
	}
	g.drawLine(p1[0], p1[1], p1[0], p1[1]+dp);
      }
    }

    // disso curve
    if(view3D == 1) {
      // The spacing of drawn lines grows with range (2, 5 or 10 grid steps); the local di hides
      // the field, read here as this.di. The first loop draws lines of constant f2 along f3, the
      // second the reverse.
      int di= 2;
      if(range > 2) di= 5;
      if(range > 4) di= 10;
      g.setColor(Color.RED);
      for(int j= 0; j <= nt*s2; j+=di) {
	v[0]= (double)j/nt/s2-0.5;
	for(int i= 0; i <= nt*s2; i++) {
	  v[1]= (double)i/nt/s2-0.5;
	  v[2]= this.di[j][i]/dmax*hscale;
	  int[] ps= convGtoS3(v);
	  int x1= ps[0], y1= ps[1];
	  if(i > 0) g.drawLine(x0, y0, x1, y1);
	  x0= x1; y0= y1;
	}
      }
      for(int j= 0; j <= nt*s2; j+=di) {
	v[1]= (double)j/nt/s2-0.5;
	for(int i= 0; i <= nt*s2; i++) {
	  v[0]= (double)i/nt/s2-0.5;
	  v[2]= this.di[i][j]/dmax*hscale;
	  int[] ps= convGtoS3(v);
	  int x1= ps[0], y1= ps[1];
	  if(i > 0) g.drawLine(x0, y0, x1, y1);
	  x0= x1; y0= y1;
	}
      }
    } else {   // for plane view
      // Each cell is filled by its level k of nc, color (1, k/nc, k/nc) running from red at zero
      // dissonance to white at the maximum; rectangles are one pixel larger so rounding leaves no
      // gaps.
      int dx= ps1[0]-ps0[0];
      int dy= ps0[1]-ps2[1];
      x0= ps0[0];
      for(int i= 0; i < nt*s2; i++) {
	int x1= ps0[0]+dx*(i+1)/(nt*s2);
	y0= ps0[1];
	for(int j= 0; j < nt*s2; j++) {
	  int y1= ps0[1]-dy*(j+1)/(nt*s2);
	  int k= (int)(di[i][j]/dmax*nc);
	  float xx= (float)k/nc;
	  g.setColor(new Color(1.0f, xx, xx));
	  g.fillRect(x0, y1, x1-x0+1, y0-y1+1);
	  y0= y1;
        }
        x0= x1;
      }

      dispLegend(g, ps0[1], nc);

      // Contour lines are added only for the third view entry.
      if(cb15.getSelectedIndex() == 2) dispContour(g, nt*s2, nc); // H

      // Once a chord has been played, the staff, the note frequencies and a crosshair at (f2, f3)
      // mark it.
      if(note1*note2*note3 > 0) {
	dispScore(g);
	g.setColor(Color.BLUE);	
	double f2= 440.0*Math.pow(2.0, (note2-69)/12.0);
	double f3= 440.0*Math.pow(2.0, (note3-69)/12.0);
	double f4= 440.0*Math.pow(2.0, (note4-69)/12.0);
	g.drawString("f1 = "+df1.format(f0)+" Hz ("+note1+")", w3*3/4, d3y);
	g.drawString("f2 = "+df1.format(f2)+" Hz ("+note2+")", w3*3/4, d3y+12);
	g.drawString("f3 = "+df1.format(f3)+" Hz ("+note3+")", w3*3/4, d3y+24);
	if(note4 > 0)
	  g.drawString("f4 = "+df1.format(f4)+" Hz ("+note4+")", w3*3/4, d3y+36);

	int x1= ps0[0]+(int)((ps1[0]-ps0[0])*(f2-f0)/((range-1)*f0));
	int y1= ps0[1]-(int)((ps0[1]-ps2[1])*(f3-f0)/((range-1)*f0));
	g.drawLine(x1, ps2[1], x1, ps0[1]);
	g.drawLine(ps0[0], y1, ps1[0], y1);
	g.drawOval(x1-2, y1-2, 4, 4);
      }
    }
  }


  /**
   * Turns a click on the curve into a note pair: note1 is the root and note2 the nearest MIDI note
   * to the frequency under the pointer. With range 2 and root C, a click at mid-width gives ratio
   * 1.5, 392.4 Hz and note 67. Both start on channel 0 at velocity 64; without a synthesizer only
   * the marker is drawn.
   */
  public void play2(MouseEvent e) { // f2
    note4=note3=note2=note1=0;
    int mps= 64;
    if(playOK == 0) return;
    if(f0 == 0.0) return;
    int xpos= e.getX();
    if(xpos < x10 || xpos > w1-d1x) return;
    note1= (int)(Math.log(f0/440.0)/Math.log(2.0)*12.0+69.0+0.5)+0;
    note2= (int)(Math.log(f0*(1.0+(range-1.0)*(xpos-x10)/(w1-2*d1x))/440.0)/
		 Math.log(2.0)*12.0+69.0+0.5)+0;
    repaint();
    if(midichs == null) return; // no synthesizer
    // play sound
    midichs[0].noteOn(note1, mps);
    midichs[0].noteOn(note2, mps);
  }

  /**
   * Plays a three-note chord in the plane view from the chord menu below smenuy or from a point of
   * the square, then has dispDis show its dissonance. A point gives note2 and note3 as the nearest
   * notes to its two ratios.
   */
  public void play3(MouseEvent e) { // f2-f3
    if(param0 == 4) { play4(e); return; } // [4N]

    // Semitone offsets above the root for the menu cells in order: major, minor, augmented,
    // diminished, sus4, the minor-over-root chord, five equal-step chords and the major-over-root
    // chord.
    int[][] sc3= { {4, 7}, {3, 7}, {4, 8}, {3,6}, {5,7}, {4, 9},
		   {1, 2}, {2, 4}, {3, 6}, {4, 8}, {5, 10}, {5, 9}};
    int mps= 64;
    note4=note3=note2=note1=0;
    if(playOK == 0) return;
    if(view3D == 1) return;
    if(f0 == 0.0) return;

    int xpos= e.getX();
    int ypos= e.getY();

    int[] ps= new int[2];
    ps[0]= xpos; ps[1]= ypos;
    double[] p= convS3toG(ps);

    note1= (int)(Math.log(f0/440.0)/Math.log(2.0)*12.0+69.0+0.5)+0;
    if(ypos >= smenuy && xpos <= w3*3/4) { // menu3
      int dn= w3*3/4/6;
      // Rows are thirds of the area below smenuy minus one, so only the lower two count, and the
      // cell index is column + 6·row.
      int n3= (ypos-smenuy)/((h3-smenuy)/3)-1;
      if(xpos/dn < 0 || xpos/dn > 5) return;
      if(n3 < 0 || n3 > 1) return;
      n3= xpos/dn+n3*6; // sts3
      note2= note1+sc3[n3][0];
      note3= note1+sc3[n3][1];
    } else {
      if(Math.abs(p[0]) > 0.5 || Math.abs(p[1]) > 0.5) return;
    note2= (int)(Math.log(f0*(1.0+(range-1)*(p[0]+0.5))/440.0)/
		 Math.log(2.0)*12.0+69.0+0.5)+0;
    note3= (int)(Math.log(f0*(1.0+(range-1)*(p[1]+0.5))/440.0)/
		 Math.log(2.0)*12.0+69.0+0.5)+0;
    }
    dispDis(e, 1); // mode=1, play
    if(midichs == null) return; // no synthesizer
    // play sound
    midichs[0].noteOn(note1, mps);
    midichs[0].noteOn(note2, mps);
    midichs[0].noteOn(note3, mps);
  }

  // for [4N]
  public void play4(MouseEvent e) { // f1-f2-f3-(+f4)
    // Menu row 0 gives triads with no fourth note, and its blank sixth cell is ignored; rows 1 and
    // 2 add the third offset as note4. A point of the square instead adds the note cb16 semitones
    // above the root, the same fourth note the surface was computed with.
    int[][] sc3= { {4, 7}, {3, 7}, {4, 8}, {3,6}, {5,7},  //0

		   {0, 0}, {4,7,10}, {3,7,10}, {4,8,10}, {3,6,9},  //1
		   {5,7,10}, {4,7,9}, {4,7,11}, {3,7,11}, {3,6,10},//2 

		   {4,7,14}, {3,7,14}, {3,7,9} };           //3
    int mps= 64;
    note4=note3=note2=note1=0;
    if(playOK == 0) return;
    if(view3D == 1) return;
    if(f0 == 0.0) return;

    int xpos= e.getX();
    int ypos= e.getY();

    int[] ps= new int[2];
    ps[0]= xpos; ps[1]= ypos;
    double[] p= convS3toG(ps);

    note1= (int)(Math.log(f0/440.0)/Math.log(2.0)*12.0+69.0+0.5)+0;

    if(ypos >= smenuy && xpos <= w3*3/4) { // menu4
      int dn= w3*3/4/6;
      int n3= (ypos-smenuy)/((h3-smenuy)/3);
      if(xpos/dn < 0 || xpos/dn > 5) return;
      if(n3 < 0 || n3 > 2) return;
      if(xpos/dn == 5 && n3 == 0) return;
      n3= xpos/dn+n3*6; // sts3
      note2= note1+sc3[n3][0];
      note3= note1+sc3[n3][1];
      if(n3/6 == 0) note4=0;
      else note4= note1+sc3[n3][2];
      // f4 follows the chosen note4 so it matches the sound played.
      f4= f0*Math.pow(2.0, (note4-note1)/12.0);
    } else {
      if(Math.abs(p[0]) > 0.5 || Math.abs(p[1]) > 0.5) return;
    note2= (int)(Math.log(f0*(1.0+(range-1)*(p[0]+0.5))/440.0)/
		 Math.log(2.0)*12.0+69.0+0.5)+0;
    note3= (int)(Math.log(f0*(1.0+(range-1)*(p[1]+0.5))/440.0)/
		 Math.log(2.0)*12.0+69.0+0.5)+0;
    note4= note1+cb16.getSelectedIndex();
    }
    dispDis(e, 1); // mode=1, play
    if(midichs == null) return; // no synthesizer
    // play sound
    midichs[0].noteOn(note1, mps);
    midichs[0].noteOn(note2, mps);
    midichs[0].noteOn(note3, mps);
    if(note4 > 0) midichs[0].noteOn(note4, mps);
  }


  /**
   * Repaints every 500 ms for as long as the program runs; interruptions are ignored.
   */
  public void run() {
    while(true){
      repaint();
      try{
	Thread.sleep(500);
      }catch(InterruptedException e){}
    }
  }

  public void setBF1(JLabel lab) {
    lab.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1)); 
    lab.setForeground(Color.BLUE);
  }

  Border border1, border2;
  public void setEnable(boolean f) {
    cb11.setEnabled(f);
    cb12.setEnabled(f);
    cb13.setEnabled(f);    
    cb14.setEnabled(f);
    cb15.setEnabled(f);
  }

  public void setToolTip() {
    cb11.setToolTipText("選択入力／周波数直接入力／音名（C, C#, Db,"+
			" D, .., B#)で入力：C3, C3#のようにoctave位置(1-7)"+
			"指定可(省略時は4)");
  }


  // set constants for 3d view.
  public void setSC3() {  // right-handed coordinates
    // Builds the screen axes from azimuth alpha and elevation beta: ex is horizontal on screen, ez
    // is normal to the screen, and ey = ez × ex points up. For the plane view alpha -90 and beta
    // 90 give ex = (1, 0, 0), ez = (0, 0, 1) and ey = (0, 1, 0), a top-down view with f2 to the
    // right and f3 upward.
    double ar= alpha*Math.PI/180;
    double br= beta*Math.PI/180;
    double ca= Math.cos(ar);
    double sa= Math.sin(ar);
    double cb= Math.cos(br);
    double sb= Math.sin(br);
    ex[0]= -sa; ex[1]= ca; ex[2]= 0.0;
    ez[0]= cb*ca; ez[1]= cb*sa; ez[2]= sb; 
    ey= vepd(ez, ex);
  }

  /**
   * Projects a grid point onto the panel: its components along ex and ey, scaled by sf around
   * (x30, y30), with y negated because screen y grows downward.
   */
  public int[] convGtoS3(double[] v) {
    int[] cs= new int[2];
    cs[0]= (int)(x30+vipd(ex, v)*sf+0.5);
    cs[1]= (int)(y30-vipd(ey, v)*sf+0.5);
    return cs;
  }

  public int[] convGtoS3(double x, double y, double z) {
    double[] v= new double[3];
    v[0]= x; v[1]= y; v[2]= z;
    return convGtoS3(v);
  }

  /**
   * Inverts the projection for points on the z = 0 plane by solving the two-by-two system of ex
   * and ey components with Cramer's rule. dvs is 1 in the plane view and 0 when the plane is seen
   * edge-on at beta 0; its callers reach it only in the flat views.
   */
  public double[] convS3toG(int[] cs) {
    double[] v= new double[3];
    double xs= ((double)cs[0]-x30)/sf;
    double ys= -((double)cs[1]-y30)/sf;

    double dvs= ex[0]*ey[1]-ex[1]*ey[0];
    v[0]= (xs*ey[1]-ex[1]*ys)/dvs;
    v[1]= (ex[0]*ys-xs*ey[0])/dvs;
    v[2]= 0.0;
    return(v);
  }

  //*** vector operations  *********************

  //********  c = a x b ***************************
  public double []  vepd( double []  a, double []  b ) {
    // Cross product a × b into a new array; setSC3 uses it to derive ey.
    double []  e = new double [3];
    e[0] = a[1] * b[2] - a[2] * b[1];
    e[1] = a[2] * b[0] - a[0] * b[2];
    e[2] = a[0] * b[1] - a[1] * b[0];
    return e;
  }

  //******** d =a・b ***************************
  public double   vipd(double[] a, double[] b) {
    return ( a[0] * b[0] + a[1] * b[1] + a[2] * b[2] );
  }

  //******* size of vector ****************
  public double vlen(double a[]) {
    return ( Math.sqrt( a[0] * a[0] + a[1] * a[1] + a[2] * a[2]));
  }

  //******* distance ***********************
  public double vlen(double a[], double b[]) {
    return( Math.sqrt((a[0]-b[0])*(a[0]-b[0]) +
		      (a[1]-b[1])*(a[1]-b[1]) +
		      (a[2]-b[2])*(a[2]-b[2])));
  }

  //*******  normalization   *******************
  public double vnrm(double a[]) {
    // Scales a to unit length in place and returns its original length; a zero vector is left
    // unchanged and 0 is returned.
    double d= 0.0;
    if((d=Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2])) > 0.0) {
      for(int i=0; i< 3; i++) a[i] /=d;
    }
    return (d);
  }  

}
