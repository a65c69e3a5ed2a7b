package ch.sfu.mapviewer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Runs the worker that writes a PNG and shows its progress. The worker sets
 * its progress from 0 to 100; the dialog closes itself when the worker is done
 * and reports an export that failed.
 */
public class SaveProgressDialog extends JDialog {
	private JProgressBar progressBar;

	public SaveProgressDialog(Frame owner, final SwingWorker<?, ?> worker, final String fileName, int tileRows) {
		super(owner, "Saving " + fileName, true);
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		getContentPane().add(new JLabel("Writing " + fileName + " (" + tileRows + " tile rows)"), BorderLayout.NORTH);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		pack();

		worker.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					progressBar.setValue((Integer) evt.getNewValue());
				}
				if (SwingWorker.StateValue.DONE == evt.getNewValue()) {
					dispose();
					try {
						worker.get();
					} catch (Exception e) {
						JOptionPane.showMessageDialog(getOwner(), "Could not write " + fileName + ":\n" + e.getCause(),
								"Export failed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		worker.execute();
	}
}
