/*
 * Starts the command-line interface when any argument is given; otherwise it starts the Swing
 * application, whose single frame shows a BackupView.
 */
package main;

import java.awt.Window;

import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class BackupApp extends SingleFrameApplication {

    @Override
    protected void startup() {
        show(new BackupView(this));
    }

    @Override
    protected void configureWindow(Window root) {
    }

    public static BackupApp getApplication() {
        return Application.getInstance(BackupApp.class);
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            CommandInterface cli = new CommandInterface();
            cli.run(args);
        } else {
            try {
                // The manager must start before the window opens; if it fails, a dialog reports it
                // and the process exits with status 1.
                AppManager.init();
            } catch (Exception ex) {
                String msg = "Unable to start application other instance probably running "
                        + "or problem creating sockets. ";
                JOptionPane.showMessageDialog(null, msg);
                System.exit(1);
            }
            launch(BackupApp.class, args);
        }
    }
}
