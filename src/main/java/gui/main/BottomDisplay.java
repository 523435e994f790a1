package gui.main;

import io.database.initialize.JavaDBHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import belbefen.ColorUtil;

import settings.StaticSettings;

public class BottomDisplay extends JPanel {
	
	final private JLabel textLabel = new JLabel();
	final private JLabel iconLabel = new JLabel();
	final private Font normalFont;
	final private Font tipFont;
	private boolean lastWasTip = false;
	final private Border loadedBorder;
	final private Border loadingBorder;
	
	private static BottomDisplay singleton;
	
	private Thread currentDecayThread = null;
	
	private BottomDisplay () {
		
		normalFont = textLabel.getFont();
		// Tips use italic, 1 point smaller than the normal font.
		tipFont = normalFont.deriveFont(Font.ITALIC, normalFont.getSize2D()-1.0f);
		
		//Setting the layout for this panel to be a horizontal line
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		//Setting the sizes of both parts
		textLabel.setMinimumSize(new Dimension(200, 20));
		textLabel.setMaximumSize(new Dimension(2000, 20));
		textLabel.setPreferredSize(new Dimension(2000, 20));
		iconLabel.setPreferredSize(new Dimension(30, 20));
		iconLabel.setMinimumSize(new Dimension(30, 20));
		iconLabel.setMaximumSize(new Dimension(30, 20));
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconLabel.setBackground(Color.WHITE);
		
		textLabel.setOpaque(true);
		textLabel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		iconLabel.setOpaque(true);
		iconLabel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		
		//Setting up borders for this component.
		CompoundBorder cb = new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(0,2,0,0));
		textLabel.setBorder(cb);
		loadedBorder = new BevelBorder(BevelBorder.LOWERED);
		loadingBorder = new BevelBorder(BevelBorder.LOWERED, Color.RED, new Color(100, 0, 0));
		iconLabel.setBorder(loadedBorder);
		
		//Adding the components
		this.add(textLabel);
		this.add(iconLabel);
	}
	
	/**
	 * Changes the text of this display.
	 * @param text Text to change to.
	 */
	public void setText(String text){
		setText(text, null);
	}
	
	/**
	 * Changes the text of this display.
	 * @param text Text to change to.
	 * @param delayMillis Optional. If supplied, specifies the amount of time to display the text for before becoming blank.
	 */
	public void setText (String text, Integer delayMillis) {
		//If was showing tip previously, reverse the font.
		if (lastWasTip) {
			textLabel.setFont(normalFont);
			lastWasTip = false;
		}
		// Dropping the reference cancels any running countdown, because its loop and its final
		// clear both run only while it is still the current one.
		currentDecayThread = null;
		//Change text
		textLabel.setForeground(iconLabel.getForeground());
		textLabel.setText(text);
		//Start countdown
		if (delayMillis != null) {
			startCountdown(delayMillis);
		}
	}
	
	//Fades the text out over the last part of the delay, then clears it, unless a newer text replaced it.
	private void startCountdown (int delayMillis) {
		final Color bgColor = textLabel.getBackground();
		final Color fgColor = iconLabel.getForeground();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Thread thisThread = Thread.currentThread();
				long startTime = System.currentTimeMillis();
				final long stop = startTime + delayMillis;
				
				// The fade takes the last min(1500, delay) ms. With a 4000 ms delay it starts at
				// 2500 ms; with 1000 ms it fades for the whole time.
				final long decayTime = stop - Math.min(1500, delayMillis);
				
				while (System.currentTimeMillis() < stop && thisThread == BottomDisplay.this.currentDecayThread) {
					try {
						// Colour changes run on the event thread. This thread waits for each one,
						// then sleeps 20 ms, giving about 50 steps per second.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run () {
								long current = System.currentTimeMillis();
								// Ratio is 0 before the fade and reaches 1 at the stop time.
								// Squaring makes the fade start slowly: halfway through, the blend
								// is 0.25.
								double ratio = (current < decayTime)?0.0:Math.min(1.0, (double) (current-decayTime)/(double)(stop-decayTime));
								Color c = ColorUtil.blend(bgColor, fgColor, (ratio*ratio));
								textLabel.setForeground(c);
							}
						});
					} catch (Exception e1) {
						// A failed or interrupted step ends the countdown and leaves the text in
						// place.
						e1.printStackTrace();
						return;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
				
				// Clear only if no newer text has replaced this countdown.
				if (thisThread == currentDecayThread) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run () {
								if (thisThread == currentDecayThread) {
									textLabel.setText("");
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		currentDecayThread = thread;
		thread.start();
	}
	
	public void setTip (String tip) {
		if (!lastWasTip) {
			textLabel.setFont(tipFont);
			lastWasTip = true;
		}
		currentDecayThread = null;
		textLabel.setForeground(iconLabel.getForeground());
		textLabel.setText("TIP: "+tip);
	}
	
	/**
	 * Makes the loading icon show up or not, or if null specified, makes it show loaded state and hidden.
	 * @param loading
	 */
	public void setLoading (Boolean loading) {
		// Null and false both give the same hidden, loaded state.
		if (loading == null) {
			iconLabel.setIcon(null);
			iconLabel.setBorder(loadedBorder);
		} else if (loading) {
			iconLabel.setBorder(loadingBorder);
			iconLabel.setIcon(StaticSettings.ICON_LOAD4);
		} else {
			iconLabel.setBorder(loadedBorder);
			iconLabel.setIcon(null);
		}
	}
	
	/**
	 * The panel is created lazily on the first call and reused afterwards.
	 */
	public static BottomDisplay getInstance () {
		if (singleton != null) {
			return singleton;
		}
		singleton = new BottomDisplay();
		singleton.setBackground(new Color(240, 240, 240));
		singleton.setOpaque(true);
		return singleton;
	}

	public void setRandomTip () {
		String tipFile = "/resource/sql/Tips.txt";
		BufferedReader reader = null;
		InputStream stream = null;
		try {
			stream = JavaDBHelper.class.getResourceAsStream(tipFile);
			if (stream == null) {
				return;
			}
			reader = new BufferedReader(new InputStreamReader(stream));
			String countLine = reader.readLine();
			if (countLine == null) {
				return;
			}
			// The first line of the file holds the tip count, and the tips follow. A tip is picked
			// from lines 1 to the count. A count of zero or less, or a non-number, throws and is
			// only printed. If the count is larger than the number of tips, sometimes nothing is
			// shown.
			int numLines = Integer.parseInt(countLine);
			Random random = new Random();
			int randomLine = random.nextInt(numLines)+1;
			//String to hold the resulting string
			String line;
			int lineNum = 0;
			while ((line = reader.readLine()) != null) {
				lineNum++;
				if (lineNum == randomLine) {
					this.setTip(line);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
