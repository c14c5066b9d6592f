/*
 * Shows a captured image scaled to the component and lets the user drag the edges of a selection
 * rectangle over it. A mouse press picks which edge is grabbed, drags move that edge and notify
 * registered observers through the inner Observable, and getStart and getDimension convert the
 * selection from component pixels to image pixels. SetImage must be called before those two
 * methods, since they read the image size, and it resets the selection to cover the whole
 * component.
 */
package se.ixvotia.screencast.twsclient;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.MouseInputListener;

public class PreviewComponent extends JComponent implements MouseInputListener
{

	class ProxyObservable extends Observable
	{
		/**
		 * setChanged is needed first, since Observable only notifies observers when it is marked
		 * as changed.
		 */
		public void Update()
		{
			setChanged();
			notifyObservers();
		}
	}

	ProxyObservable obs = new ProxyObservable();

	private static final long	serialVersionUID	= -1137447436569109157L;

	public PreviewComponent()
	{
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	JLabel		imageLabel	= null;
	BufferedImage image = null;
	
	final static int TOP=4;
	final static int LEFT=5;
	final static int RIGHT=6;
	final static int BOTTOM=7;

	private Point startDragPoint;
	private int startDragSide;

	void SetImage(BufferedImage _image)
	{
		image = _image;
		
		int width = getWidth();
		int height = getHeight();
		// The image is scaled to the current component size, so the selection rectangle and the
		// shown image share one coordinate space.
		Image scaledImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		this.width= width;
		this.height= height;
		startX= 0;
		startY= 0;
		if (imageLabel != null)
		{
			remove(imageLabel);
			System.out.println("Removing old image label");
		}
		ImageIcon icon = new ImageIcon(scaledImage);

		imageLabel = new JLabel(icon);

		imageLabel.setSize(icon.getIconWidth(), icon.getIconHeight());
		add(imageLabel);
		repaint();
		getParent().invalidate();
	}
	

	private int startX = 0;
	private int startY = 0;
	private int width;
	private int height;

	public Point getStart()
	{
		// Maps by proportion: startX 100 in a 400-pixel-wide component over a 1600-pixel-wide
		// image gives 0.25 * 1600 = 400.
		double percentageX = ((double)startX)/((double)getWidth());
		double percentageY = ((double)startY)/((double)getHeight());
		int ptX = (int) (percentageX * image.getWidth());
		int ptY = (int) (percentageY * image.getHeight());
		return new Point(ptX,ptY);
	}
	
	public Dimension getDimension()
	{
		double percentageX = ((double)width)/((double)getWidth());
		double percentageY = ((double)height)/((double)getHeight());
		int ptX = (int) (percentageX * image.getWidth());
		int ptY = (int) (percentageY * image.getHeight());
		return new Dimension(ptX,ptY);
	}

	public void mousePressed(MouseEvent me)
	{
    startDragPoint = me.getPoint();
    int x= startDragPoint.x;
    int y= startDragPoint.y;
    startDragSide= 0;
    // The checks run in order and later matches win, so near a corner the right or bottom edge
    // takes precedence over top or left; a press more than 5 pixels from every edge leaves side 0,
    // and drags then move no edge.
    int limit=6;
		if (abs(y-startY)<limit)
			startDragSide=TOP;
		if (abs(x-startX)<limit)
			startDragSide=LEFT;
		if (abs(x-(startX+width))<limit)
			startDragSide=RIGHT;
		if (abs(y-(startY+height))<limit)
			startDragSide=BOTTOM;
	  System.out.println(startDragPoint+" "+startDragSide);
		requestFocus();
		repaint();
	}
	
	private int abs(int i)
	{
		if (i<0)
			return -i;
		return i;
	}

	public void mouseReleased(MouseEvent event)
	{
		System.out.println("Relkeased");

    startDragPoint = null;
    startDragSide=0;
	}

	public void mouseDragged(MouseEvent me)
	{
		
		if (startDragPoint==null)
		{
			return ;
		}
		// dx and dy are measured from the previous drag event, because startDragPoint is reset at
		// the end, so each call applies only the latest step.
		int minLimit= 25;
		int dx = me.getPoint().x - startDragPoint.x;
    int dy = me.getPoint().y - startDragPoint.y;
    if (startDragSide==LEFT)
    {
    	startX+=dx;
    	width-=dx;
    	if (width<minLimit)
    	{
    		// Keeps the right edge fixed: startX 10 and width 30 dragged by dx 10 give startX 20
    		// and width 20, corrected to startX 15 and width 25.
    		startX-=(minLimit-width);
    		width=minLimit;
    	}
    	
    }
    if (startDragSide==RIGHT)
    {
    	width+=dx;
    	if (width<minLimit)
    	{
    		width=minLimit;
    	}
    }
    if (startDragSide==TOP)
    {
    	startY+=dy;
    	height-=dy;
    	if (height<minLimit)
    	{
    		startY-=(minLimit-height);
    		height=minLimit;
    	}
    }
    if (startDragSide==BOTTOM)
    {
    	height+=dy;
    	if (height<minLimit)
    	{
    		height=minLimit;
    	}
    }
    // Clamping keeps the origin inside the component and each side length between 1 and the
    // component's size.
    startX=clamp(startX,0,getWidth()-1);
    startY=clamp(startY,0,getHeight()-1);
    width=clamp(width,1,getWidth());
    height=clamp(height,1,getHeight());
    startDragPoint = me.getPoint();
		requestFocus();
		repaint();
		obs.Update();
	}

	private int clamp(int value, int min, int max)
	{
		if (value<min)
			return min;
		if (value>max)
			return max;
		return value;
	}

	void addObserver(Observer o)
	{
		obs.addObserver(o);
	}


	void deleteObserver(Observer o)
	{
		obs.deleteObserver(o);
	}

	public void mouseMoved(MouseEvent event)
	{
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		g.drawRect(startX, startY,width,height);
	}
	
	@Override
	public void mouseClicked(MouseEvent event)
	{
	}

	public void mouseEntered(MouseEvent event)
	{
	}

	public void mouseExited(MouseEvent event)
	{
	}
}
