/*
 * Builds the recording window and drives a session from it. The constructor wires together a
 * platform capture wrapper, the image sender, the screen capturer and the sound recorder. It fills
 * a list with the capture targets the wrapper reports and lays out that list, the buttons, four
 * region fields and a preview. Choosing a target shows its still image in the preview, and marking
 * a region on the preview copies it into the fields. Record starts sound, the sender thread and
 * capture over the marked region; Stop asks whether to save, finishes all three and passes the
 * choice to the sender.
 */
package se.ixvotia.screencast.twsclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MainPanel extends JPanel implements ActionListener,
        ListSelectionListener {
    private static final long serialVersionUID = 4677797923324400062L;
    JList windowNameList;
    JButton recordButton;
    JButton stopRecordButton;

    PreviewComponent previewComponent;

    JTextField posXField = new JTextField();
    JTextField posYField = new JTextField();
    JTextField widthField = new JTextField();
    JTextField heightField = new JTextField();
    NativeWrapper nativ;

    ImageProcesser imageProcesser;

    ScreenCapture screenCapture;

    SoundRecorder soundRecorder;

    public MainPanel(String username) {
        super(new BorderLayout());

        // Get display size
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = env.getDefaultScreenDevice();
        // The default screen's display-mode size goes to the processer and the capturer, whatever
        // target is picked later.
        int screenWidth = gd.getDisplayMode().getWidth();
        int screenHeight = gd.getDisplayMode().getHeight();

        // Initialize modules
        nativ = NativeWrapperFactory.create();
        imageProcesser = new ImageProcesser(screenWidth, screenHeight, username);
        screenCapture = new ScreenCapture(nativ, imageProcesser, screenWidth, screenHeight);
        soundRecorder = new SoundRecorder(username);

        // Setup form
        recordButton = new JButton("Record");
        stopRecordButton = new JButton("Stop");

        recordButton.addActionListener(this);
        stopRecordButton.addActionListener(this);

        ArrayList<String> windows;
        try {
            // If listing fails, the list still gets one entry built from the exception's stack
            // trace array, so the panel is still created.
            windows = nativ.enumerateWindows();
        } catch (Exception e1) {
            e1.printStackTrace();
            windows = new ArrayList<String>();
            windows.add(e1.getStackTrace().toString());

        }

        windowNameList = new JList<String>(windows.toArray(new String[0]));
        windowNameList.setSize(250, 120);

        windowNameList.getSelectionModel().addListSelectionListener(this);

        JScrollPane listScroll = new JScrollPane(windowNameList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel mainPanel = new JPanel();

        JLabel label = new JLabel();
        label.setText(username);

        JPanel controlsPanel = new JPanel();

        BoxLayout controlsLayout = new BoxLayout(controlsPanel, BoxLayout.Y_AXIS);
        controlsPanel.setLayout(controlsLayout);

        controlsPanel.add(listScroll);
        controlsPanel.add(recordButton);
        controlsPanel.add(stopRecordButton);
        controlsPanel.add(label);
        controlsPanel.add(posXField);
        controlsPanel.add(posYField);
        controlsPanel.add(widthField);
        controlsPanel.add(heightField);

        int borderSize = 30;
        controlsPanel.setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));

        previewComponent = new PreviewComponent();
        previewComponent.setSize(640, 480);
        previewComponent.setPreferredSize(new Dimension(640, 480));

        // Runs whenever the preview reports a new selection. Width and height come from the
        // Dimension's double getters, so a 640 by 480 selection shows as 640.0 and 480.0, while x
        // and y show as plain integers.
        previewComponent.addObserver(new Observer() {

            @Override
            public void update(Observable o, Object arg) {
                Point start = previewComponent.getStart();
                Dimension size = previewComponent.getDimension();
                System.out.println("" + start + " " + size);
                posXField.setText("" + start.x);
                posYField.setText("" + start.y);
                widthField.setText("" + size.getWidth());
                heightField.setText("" + size.getHeight());

            }
        });

        BoxLayout mainLayout = new BoxLayout(mainPanel, BoxLayout.X_AXIS);
        mainPanel.setLayout(mainLayout);
        mainPanel.add(controlsPanel);
        mainPanel.add(previewComponent);

        add(mainPanel);

        // Selecting the first entry fires valueChanged, so the preview shows that target at
        // startup; this needs screenCapture, which is built above.
        windowNameList.setSelectedIndex(0);

    }

    void startRecording() {
        String windowName = (String) windowNameList.getSelectedValue();

        // imageProcesser.start clears its sending flag and launches its sender thread; running it
        // before screenCapture.start means capture begins with that flag already reset.
        soundRecorder.start();
        imageProcesser.start();
        // The selection marked on the preview, in screen pixels, as the four fields show it.
        Point start = previewComponent.getStart();
        Dimension size = previewComponent.getDimension();
        screenCapture.start(windowName, start.x, start.y, size.width, size.height);
    }

    void stopRecording() {
        JPanel panel = new JPanel();
        JLabel label1 = new JLabel("Enter filename");
        panel.add(label1);
        JTextField textField = new JTextField(10);
        panel.add(textField);
        String filename = "";
        Object[] dialogOptions = { "Save", "Discard" };
        String choice;
        // The first option maps to YES_OPTION and the second to NO_OPTION; closing the dialog
        // returns neither, which gives "unknown". Only Save reads the text field, so filename
        // stays empty otherwise.
        int result = JOptionPane.showOptionDialog(null, panel, "Save/Discard file", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                dialogOptions, null);
        if (result == JOptionPane.YES_OPTION) {
            filename = textField.getText();
            choice = "save";
        } else if (result == JOptionPane.NO_OPTION) {
            choice = "discard";
        } else {
            choice = "unknown";
        }
        // imageProcesser is finished last; its Finish sends the save or discard message with the
        // current time and then stops its sender loop.
        soundRecorder.Finish();
        screenCapture.Finish();
        imageProcesser.Finish(choice, filename);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Both checks compare the event source by identity with the two buttons, so events from
        // any other source do nothing.
        if (e.getSource() == recordButton) {
            startRecording();
        }

        if (e.getSource() == stopRecordButton) {
            stopRecording();
        }

    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Called on every selection change, including the one the constructor makes; the still
        // image for the chosen entry replaces the preview's picture.
        String selected = (String) windowNameList.getSelectedValue();
        BufferedImage image = screenCapture.getSingleWindowImage(selected);
        previewComponent.SetImage(image);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

    }
}
