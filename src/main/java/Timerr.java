import java.applet.Applet;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Window with BARS rows, each a repeating countdown that plays its chosen audio file whenever it
 * runs out; one Swing timer drives every row.
 */
class Timerr extends JFrame implements ActionListener
{
	// Save/Load Settings
	String SettingsFile="settings.dat"; //The name of the file that contains the settings of the layout. (format should be multiple lines. one for each value)

	// GUI
	final static int BARS=5; //* Change This To Change The Total Amount Of Bars 
	JTextField[] t1=new JTextField[BARS]; //Timer bar's time input
	JTextField[] t2=new JTextField[BARS]; //Timer bar's audio file selector
	JProgressBar[] p=new JProgressBar[BARS]; //Timer bar
	JButton[] b=new JButton[BARS]; //Timer audio file selector
	
	// Timer
	long[] values=new long[BARS]; //Timer countdown value
	URL[] files=new URL[BARS]; //Timer's file address
	/**
	 * Static and set at class load, so the first tick's difference also covers the time spent
	 * building the window and reading settings.
	 */
	static long lasttick=System.nanoTime(); //Tick value
	Timer timer; //The Main Program Timer

   // Main
	public static void main(String[] args)
	{
		Timerr window = new Timerr();
		//Loads settings; the file is closed whether or not it parses.
		try(BufferedReader in=new BufferedReader(new FileReader(window.SettingsFile)))
		{
			for(int i=0;i<BARS;i++)
			{
				window.t1[i].setText(in.readLine()); //Loads the values in t1 GUI
				window.t2[i].setText(in.readLine()); //Loads the values in t2 GUI
				window.t2[i].setToolTipText(in.readLine()); //Loads the values in the tool-tips of t2
				// A missing path is saved as the text "null", because println of a null String
				// prints that word.
				if(window.t2[i].getToolTipText().equals("null")) //If no file address
				{
					window.t2[i].setToolTipText(null); //Sets the tool-tip to null
					// The URL line must still be consumed so the next bar's four lines stay
					// aligned.
					in.readLine(); //Skip to the next setting
				}
				else //If file address exists
				{
					window.files[i] = new URL(in.readLine()); //Loads the file address
				}
			}
			// Width, height, x and y follow the BARS*4 bar lines; changing BARS makes an older
			// file fail to parse.
			window.setSize(Integer.parseInt(in.readLine()),Integer.parseInt(in.readLine())); //Loads window's size
			window.setLocation(Integer.parseInt(in.readLine()),Integer.parseInt(in.readLine())); //Loads window's location.
		}
		catch(Exception e) //If file is missing or corrupt.
		{
			// Fields loaded before the failure keep their values; only the file labels and
			// geometry are reset.
			e.printStackTrace();
			for(int i=0;i<BARS;i++)
			{
				window.t2[i].setText("Choose File");
			}
			window.setSize(512,132); //Default Size
			window.setLocation(109,306); //Default Location
		}
		window.setVisible(true); //Shows the window.
		window.timer.start(); //Starts the multi-bar change timer.
	}
	
   // Default Constructor
	public Timerr()
	{
		super("T.I.M.E.R. - Temporal Instability Maintenance Extrapolation Radar");
		Container c= this.getContentPane();
		GridBagLayout g=new GridBagLayout();
		c.setLayout(g);
	
		GridBagConstraints gb=new GridBagConstraints();
		gb.fill=GridBagConstraints.BOTH;
		
		//Adding all the GUI's in this loop
		for(int i=0;i<BARS;i++)
		{
			gb.weightx=5;
			gb.gridwidth=5;
			
			t1[i]=new JTextField("");
			t1[i].setHorizontalAlignment(JTextField.CENTER);
			g.setConstraints(t1[i],gb);
			c.add(t1[i]);
			
			p[i]=new JProgressBar(0,100);
			p[i].setStringPainted(true);
			p[i].setString("Calculating..");
			g.setConstraints(p[i],gb);
			c.add(p[i]);
			
			t2[i]=new JTextField("");
			// Disabled so the label changes only through the chooser.
			t2[i].setEnabled(false);
			t2[i].setHorizontalAlignment(JTextField.CENTER);
			g.setConstraints(t2[i],gb);
			c.add(t2[i]);
			
			gb.weightx=1;
			// REMAINDER ends the row, giving one bar per row.
			gb.gridwidth=GridBagConstraints.REMAINDER;
			b[i]=new JButton("...");
			b[i].setPreferredSize(new Dimension(30,20)); 
			b[i].setMargin(new Insets(0,0,0,0));
			b[i].addActionListener(this);
			g.setConstraints(b[i],gb);
			c.add(b[i]);
		}
		
		//Save Settings on exit.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				try
				{
					PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(SettingsFile)));
					for(int i=0;i<BARS;i++)
					{
						out.println(t1[i].getText());
						out.println(t2[i].getText());
						// A null tooltip prints as "null", which the loader checks for.
						out.println(t2[i].getToolTipText());
						if(files[i] == null)
						{
							out.println("null");
						}
						else
						{
							out.println(files[i]);
						}
					}
					out.println(getSize().width);
					out.println(getSize().height);
					out.println((int)getLocation().getX());
					out.println((int)getLocation().getY());
					out.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				dispose();
				System.exit(0);
			} 
		});
		// Shares the listener with the buttons, so clicks also advance the countdowns.
		timer=new Timer(10,this); //The time applies to all the bars.
	}

	//Event Handling	
	public void actionPerformed(ActionEvent e)
	{
		long now=System.nanoTime(); //Now value
		long dif=now-lasttick; //The time that passed after the last tick
		
		//Handles the logic for all the timer bars
		for(int i=0;i<BARS;i++)
		{
			try //If t1[i] isn't a valid number, set it to 0.
			{
				Integer.parseInt(t1[i].getText());
			}
			catch(Exception ex)
			{
				t1[i].setText("0");
			}
			
			//If maximum value of the current bar isn't equal to the integer version of the text in t1[i]
			if(p[i].getMaximum() != (Integer.parseInt(t1[i].getText())*1000)) 
			{
				// Maximum is in milliseconds, for example 5 becomes 5000, matching the millisecond
				// value set below.
				p[i].setMaximum(Integer.parseInt(t1[i].getText())*1000); //Set maximum value
				p[i].setValue(p[i].getMaximum()); //Set value to maximum
				values[i]=Long.parseLong(t1[i].getText())*1000000000; //Restart the countdown from the new period
				
				//If t1[i]'s text is 0 change string to -N/A- and set value to 0.
				if(t1[i].getText().equals("0"))
				{
					p[i].setString("-N/A-");
					values[i]=0;
				}
			}
			
			//If it isn't 0..
			if(!t1[i].getText().equals("0"))
			{
				values[i]-=dif; //Reduce current value by the dif value
				if(values[i]<0) //If bar countdown ended
				{
					
					try
					{
						// Errors are ignored, including when no file has been chosen.
						Applet.newAudioClip(files[i]).play(); //Play the address specified audio file
					}
					catch(Exception ex)
					{
					}
					// Whole periods are added rather than reset, so overshoot carries over and a tick
					// delayed past several periods plays once; for example 5 is 5,000,000,000 ns.
					long period=Long.parseLong(t1[i].getText())*1000000000; //To Long, Seconds to Nanoseconds
					values[i]=period>0 ? Math.floorMod(values[i],period) : values[i]+period;
				}
				long val=values[i]/1000000; //To Milliseconds
				p[i].setValue((int)val); //Sets bar value
				// Integer division truncates, so 4250 ms shows "4s".
				p[i].setString(val/1000+"s"); //Sets bar into seconds.
			}
		}
		lasttick+=dif; //Resets the clock to new value
		int source=-1; //Which [...] have been clicked (-1 if none)
		for(int i=0;i<BARS;i++)
		{
			if(e.getSource().equals(b[i])) //If that button has been clicked
			{
				source=i; //Save the button value.
			}
		}
		if(source!=-1) //If File selector button has been clicked
		{

			final JFileChooser fc=new JFileChooser();
			// The modal dialog blocks ticks, and the whole wait arrives as one large difference on
			// the next tick.
			int returnVal=fc.showOpenDialog(null);
			if(returnVal==JFileChooser.APPROVE_OPTION) //If user hit [Open]
			{
				t2[source].setText(fc.getSelectedFile().getName()); //Sets name of the audio file into it selector
				t2[source].setToolTipText(fc.getSelectedFile().getPath()); //Shows the full path as a tool-tip
				try //To URL for Formatting for the Applet.newAudioClip() function
				{
					files[source]=fc.getSelectedFile().toURI().toURL(); //To URL for Formatting for the Applet.newAudioClip() function 
				}
				catch(Exception ex)
				{
				}
			}
		}
	}
} //End Timerr
