import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives Timerr through its main, in Surefire's working folder target/run, under Xvfb and the
 * sound card stand-in stubs/asound.conf (see pom.xml).
 */
public class TimerrTest
{
	static final Path SETTINGS=Paths.get("settings.dat");
	static final Path SOUND=Paths.get("timerr-sound.raw"); //Named in stubs/asound.conf

	@Before
	@After
	public void clean() throws Exception
	{
		Files.deleteIfExists(SETTINGS);
		for(Frame f:Frame.getFrames())
		{
			if(f instanceof Timerr)
			{
				edt(() -> { ((Timerr)f).timer.stop(); f.dispose(); });
			}
		}
	}

	@Test
	public void startGivesDefaultsWithoutSettingsOrWithBrokenOnes() throws Exception
	{
		assertDefaults(start());
		clean();
		Files.write(SETTINGS,"7\nbeep.wav\n".getBytes()); //Ends in the first bar
		assertDefaults(start());
	}

	static void assertDefaults(Timerr w)
	{
		assertEquals(5*4,w.getContentPane().getComponentCount()); //Five rows of four
		for(int i=0;i<Timerr.BARS;i++)
		{
			assertEquals("Choose File",w.t2[i].getText());
		}
		assertEquals(new Dimension(512,132),w.getSize());
		assertEquals(new Point(109,306),w.getLocation());
	}

	@Test
	public void countdownShowsWholeSecondsLeftAndNonNumbersTurnToZero() throws Exception
	{
		Timerr w=start();
		edt(() -> { w.t1[0].setText("10"); w.t1[1].setText("2.5"); });
		Thread.sleep(200);
		edt(() -> w.t1[0].setText("3")); //A new period restarts the countdown
		Thread.sleep(1500);
		edt(() ->
		{
			int left=w.p[0].getValue(); //Milliseconds
			assertTrue("left "+left,left>0 && left<2000);
			assertEquals(left/1000+"s",w.p[0].getString());
			assertEquals("0",w.t1[1].getText());
			assertEquals("-N/A-",w.p[1].getString());
		});
	}

	@Test
	public void alarmStartsTheNextPeriodWithOvershootAndPlaysTheChosenFile() throws Exception
	{
		Files.deleteIfExists(SOUND);
		byte[] samples=new byte[22050]; //0.5 s of 22050 Hz, 16-bit mono
		for(int i=0;i<samples.length;i++)
		{
			samples[i]=(byte)(i*7);
		}
		File wav=new File("alarm.wav").getAbsoluteFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),new AudioFormat(22050,16,1,true,false),samples.length/2),AudioFileFormat.Type.WAVE,wav);
		Timerr w=start();
		choose(w,1,wav);
		edt(() ->
		{
			// Row 0 has no file and ran out half a second ago; row 1 plays, and its tick came two
			// periods later still, which must play once and keep the phase.
			w.t1[0].setText("2");
			w.t1[1].setText("2");
			w.actionPerformed(new ActionEvent(w.timer,ActionEvent.ACTION_PERFORMED,null)); //Takes the period
			for(int i=0;i<2;i++)
			{
				w.values[i]=-500000000L-i*4000000000L;
			}
			Timerr.lasttick=System.nanoTime();
			w.actionPerformed(new ActionEvent(w.timer,ActionEvent.ACTION_PERFORMED,null));
			for(int i=0;i<2;i++)
			{
				assertTrue("row "+i,w.p[i].getValue()>1400 && w.p[i].getValue()<=1500);
				w.t1[i].setText("0"); //No further alarms
			}
		});
		// The stand-in writes the samples once Java closes the idle clip.
		for(int n=0;n<300 && (!Files.exists(SOUND) || Files.size(SOUND)<samples.length);n++)
		{
			Thread.sleep(100);
		}
		assertArrayEquals(samples,Files.readAllBytes(SOUND));
	}

	@Test
	public void chooserSetsTheRowsFileOrChangesNothingWhenCancelled() throws Exception
	{
		Timerr w=start();
		File f=new File("chosen.wav").getAbsoluteFile();
		choose(w,2,null);
		assertEquals("Choose File",w.t2[2].getText());
		assertNull(w.t2[2].getToolTipText());
		assertNull(w.files[2]);
		choose(w,2,f);
		assertEquals("chosen.wav",w.t2[2].getText());
		assertEquals(f.getPath(),w.t2[2].getToolTipText());
		assertEquals(f.toURI().toURL(),w.files[2]);
	}

	@Test
	public void closingSavesSettingsAndTheNextStartRestoresThem() throws Exception
	{
		File f=new File("saved.wav").getAbsoluteFile();
		// Closing exits the JVM, so that part runs in a child JVM: see main below.
		Process child=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-cp",System.getProperty("java.class.path"),"TimerrTest",f.getPath()).inheritIO().start();
		boolean exited=child.waitFor(60,TimeUnit.SECONDS);
		child.destroyForcibly();
		assertTrue(exited);
		assertEquals(0,child.exitValue());
		Timerr w=start();
		assertEquals("4",w.t1[0].getText());
		assertEquals("Choose File",w.t2[0].getText());
		assertNull(w.t2[0].getToolTipText());
		assertNull(w.files[0]);
		assertEquals("saved.wav",w.t2[3].getText());
		assertEquals(f.getPath(),w.t2[3].getToolTipText());
		assertEquals(f.toURI().toURL(),w.files[3]);
		assertEquals(new Dimension(600,200),w.getSize());
		assertEquals(new Point(40,50),w.getLocation());
	}

	// The child JVM of the save test: sets row 0 to 4 s, chooses args[0] for row 3, moves the window and closes it.
	public static void main(String[] args) throws Exception
	{
		Timerr w=start();
		choose(w,3,new File(args[0]));
		edt(() ->
		{
			w.t1[0].setText("4");
			w.setBounds(40,50,600,200);
			w.dispatchEvent(new WindowEvent(w,WindowEvent.WINDOW_CLOSING));
		});
	}

	// Starts the program as a user does and returns its window.
	static Timerr start()
	{
		Timerr.main(new String[0]);
		for(Frame f:Frame.getFrames())
		{
			if(f instanceof Timerr && f.isShowing())
			{
				return (Timerr)f;
			}
		}
		throw new AssertionError("No window shown");
	}

	// Clicks the row's ... button and answers the modal chooser: approves file, or cancels if it is null.
	static void choose(Timerr w,int row,File file) throws Exception
	{
		FutureTask<Void> click=new FutureTask<>(() -> w.b[row].doClick(),null);
		SwingUtilities.invokeLater(click);
		JFileChooser fc=null;
		for(int n=0;fc==null && n<100;n++)
		{
			Thread.sleep(100);
			for(Window d:Window.getWindows())
			{
				if(d.isShowing() && d instanceof JDialog && ((JDialog)d).getContentPane().getComponent(0) instanceof JFileChooser)
				{
					fc=(JFileChooser)((JDialog)d).getContentPane().getComponent(0);
				}
			}
		}
		final JFileChooser chooser=fc;
		edt(() ->
		{
			if(file==null)
			{
				chooser.cancelSelection();
			}
			else
			{
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		click.get(10,TimeUnit.SECONDS); //The click's handler has returned
	}

	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}
}
