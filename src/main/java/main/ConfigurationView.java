package main;

import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jdesktop.application.Action;

/**
 * Configuration dialog
 */
public class ConfigurationView extends JDialog {

    /**
     * The one configuration object this dialog works on, taken from ConfigurationReader.getCfg()
     * when the dialog is built; reloadConfig reads from it, and apply, openConfig and
     * initComponents go through it as well, so whatever state it holds is shared with any other
     * code that calls getCfg().
     */
    private ConfigurationReader cfg = ConfigurationReader.getCfg();

    /**
     * The order matters: initComponents creates every text field and the combo box, and
     * reloadConfig then writes into them, so calling reloadConfig first would throw a
     * NullPointerException. reloadConfig also supplies the fragment and checksum values, which
     * initComponents never sets, and it replaces the config path with the placeholder when
     * defaults are in use.
     */
    public ConfigurationView(Frame parent) {
        super(parent);
        initComponents();
        reloadConfig();
    }

    /**
     * Copies every value from cfg into its widget, replacing whatever the user typed. It runs from
     * the constructor and again in openConfig after a file has been read, so after a reload the
     * fields always show the current state of cfg rather than any unapplied edits.
     */
    public void reloadConfig() {

        // When cfg reports it is using defaults, the field shows a fixed placeholder instead of a
        // path, so the path that initComponents put there is replaced.
        if (cfg.usingDefaults())
            txtConfig.setText("<DEFAULT FILE>");
        else
            txtConfig.setText(cfg.getDefaultConfigFile().getAbsolutePath());
        txtAddress.setText(cfg.getAddress().getHostAddress());
        txtPort.setText(Integer.toString(cfg.getPort()));
        txtFolder.setText(cfg.getFolder().getAbsolutePath());
        txtRepoSize.setText(Integer.toString(cfg.getMaxSize()));
        // The type is used as a position in the combo model that initComponents builds from
        // getTypeDesc(), so type values and description array positions must line up.
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside -1 to
        // size-1.
        cbxType.setSelectedIndex(cfg.getType());
        txtFragments.setText(Integer.toString(cfg.getFragmentCount()));
        txtChecksums.setText(Integer.toString(cfg.getChecksumCount()));
    }

    @Action
    public void closeConfigDialog() {
        dispose();
    }

    /**
     * Bound to btnApply. After a YES confirmation it pushes every field into cfg, saves it,
     * restarts the application through AppManager and closes the dialog. If any of these steps
     * throws, the remaining steps are skipped, the dialog stays open with the user's input, and
     * setter calls that ran before the failure are not undone here.
     */
    @Action
    public void apply() {

        // showConfirmDialog blocks until the user answers and returns YES_OPTION, NO_OPTION or
        // CLOSED_OPTION; answering NO or closing the confirmation window both lead to the early
        // return with nothing changed.
        int resp = JOptionPane
                .showConfirmDialog(
                        this.rootPane,
                        "Use this configuration values?\n Application will be reloaded, all running jobs will be canseled.",
                        "Confirmation", JOptionPane.YES_NO_OPTION);
        if (resp != JOptionPane.YES_OPTION)
            return;
        try {
            // Only the address is trimmed. The other fields are passed as raw text, so a port
            // typed as " 8080" reaches setPort with its leading space.
            cfg.setAddress(txtAddress.getText().trim());
            cfg.setPort(txtPort.getText());
            cfg.setRepositoryFolderPath(txtFolder.getText());
            cfg.setMaxSize(txtRepoSize.getText());
            // The selected position in the combo box is the type value itself, the reverse of the
            // mapping that reloadConfig uses.
            cfg.setType(cbxType.getSelectedIndex());
            cfg.setFragments(txtFragments.getText());
            cfg.setChecksums(txtChecksums.getText());

            // The configuration is written before the restart. If writing throws, AppManager.stop
            // is never reached and the running application is left as it was.
            cfg.writeConfig();

            // stop comes before init, so the old instance is shut down before a new one starts. A
            // failure in init leaves the application stopped and the dialog still open.
            AppManager.stop();
            AppManager.init();

            // Reached only when every earlier step has succeeded.
            dispose();
        } catch (Exception ex) {
            // If the exception carries no message, getMessage returns null and string
            // concatenation shows the word "null" after the prefix.
            String msg = "Unable to save and use config. " + ex.getMessage();
            JOptionPane.showMessageDialog(this.rootPane, msg);
        }
    }

    /**
     * Bound to btnDefaults. After a YES confirmation it deletes the file returned by
     * getDefaultConfigFile and restarts the application. Unlike apply, it closes the dialog on
     * failure as well, and it never calls reloadConfig or any cfg setter.
     */
    @Action
    public void resetToDefaults() {
        int resp = JOptionPane
                .showConfirmDialog(
                        this.rootPane,
                        "Delete configuration values and use defaults instead?\n Application will be reloaded, all running jobs will be canseled.",
                        "Confirmation", JOptionPane.YES_NO_OPTION);
        if (resp != JOptionPane.YES_OPTION)
            return;
        try {
            // File.delete reports failure through its boolean result, which is ignored here, so a
            // missing or undeletable file does not stop the restart that follows.
            cfg.getDefaultConfigFile().delete();
            AppManager.stop();
            AppManager.init();
        } catch (Exception ex) {
            String msg = "Unable to reset. " + ex.getMessage();
            JOptionPane.showMessageDialog(this.rootPane, msg);
        }
        // dispose sits outside the try, so the dialog closes on both paths. On failure that
        // happens only after the user dismisses the modal error message.
        dispose();
    }

    /**
     * Bound to btnConfigFile. Choosing a file loads it into cfg through readConfig and refreshes
     * every field from cfg. Cancelling the chooser changes nothing. Nothing is written to disk and
     * the application is not restarted here; apply does both.
     */
    @Action
    public void openConfig() {
        int returnVal = fcConfig.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selected = fcConfig.getSelectedFile();
            // This path is only briefly visible, because reloadConfig in the next steps sets
            // txtConfig again from cfg: either the placeholder or the absolute path of
            // getDefaultConfigFile.
            txtConfig.setText(selected.getAbsolutePath());
            cfg.readConfig(selected);
            reloadConfig();
        }
    }

    /**
     * Bound to btnRepository. It only puts the chosen directory's path into txtFolder; cfg stays
     * untouched until apply passes the field to setRepositoryFolderPath.
     */
    @Action
    public void openRepository() {
        int returnVal = fcFolder.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            txtFolder.setText(fcFolder.getSelectedFile().toString());
        }
    }

    /**
     * Builds every widget, gives the buttons their actions by method name from the framework's
     * action map, takes labels and tooltips from the resource map, fills the fields from cfg and
     * lays everything out with GroupLayout. Several text fields get their text twice: the resource
     * string first and then the cfg value, so the second one wins.
     */
    private void initComponents() {

        fcConfig = new javax.swing.JFileChooser();
        fcFolder = new javax.swing.JFileChooser();
        btnCancel = new javax.swing.JButton();
        btnApply = new javax.swing.JButton();
        txtAddress = new javax.swing.JTextField();
        txtPort = new javax.swing.JTextField();
        txtFolder = new javax.swing.JTextField();
        txtRepoSize = new javax.swing.JTextField();
        txtConfig = new javax.swing.JTextField();
        lblConfig = new javax.swing.JLabel();
        lblPort = new javax.swing.JLabel();
        lblRepository = new javax.swing.JLabel();
        lblRepositorySize = new javax.swing.JLabel();
        lblAddress = new javax.swing.JLabel();
        btnConfigFile = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        jSeparator3 = new javax.swing.JSeparator();
        jSeparator4 = new javax.swing.JSeparator();
        btnRepository = new javax.swing.JButton();
        btnDefaults = new javax.swing.JButton();
        lblType = new javax.swing.JLabel();
        cbxType = new javax.swing.JComboBox();
        jSeparator5 = new javax.swing.JSeparator();
        lblFragments = new javax.swing.JLabel();
        txtFragments = new javax.swing.JTextField();
        lblChecksums = new javax.swing.JLabel();
        txtChecksums = new javax.swing.JTextField();
        jSeparator1 = new javax.swing.JSeparator();

        // Each component name matches the prefix of its resource keys, for example "btnCancel" and
        // "btnCancel.text".
        fcConfig.setName("fcConfig"); // NOI18N

        // Limiting the repository chooser to directories means openRepository can only ever put a
        // folder path into txtFolder.
        fcFolder.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        fcFolder.setName("fcFolder"); // NOI18N

        // Closing the window disposes it the same way closeConfigDialog does, without applying
        // anything.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Resources are looked up for this class within the BackupApp application context. Keys
        // have the form component name, dot, property, such as "Form.title".
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application
                .getInstance(main.BackupApp.class).getContext()
                .getResourceMap(ConfigurationView.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setMinimumSize(new java.awt.Dimension(505, 306));
        // Because the dialog is modal, showing it blocks input to the parent frame until one of
        // the actions calls dispose.
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);

        // The map holds the Swing Actions built from this object's @Action methods, keyed by
        // method name, so every string passed to actionMap.get below must match a method name
        // exactly.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application
                .getInstance(main.BackupApp.class).getContext()
                .getActionMap(ConfigurationView.class, this);
        // setAction copies the action's properties, including its name as button text, so setText
        // has to come after it; with the two calls swapped, the button would show the action name
        // instead of the resource text.
        btnCancel.setAction(actionMap.get("closeConfigDialog")); // NOI18N
        btnCancel.setText(resourceMap.getString("btnCancel.text")); // NOI18N
        btnCancel.setToolTipText(resourceMap.getString("btnCancel.toolTipText")); // NOI18N
        btnCancel.setName("btnCancel"); // NOI18N

        btnApply.setAction(actionMap.get("apply")); // NOI18N
        btnApply.setText(resourceMap.getString("btnApply.text")); // NOI18N
        btnApply.setToolTipText(resourceMap.getString("btnApply.toolTipText")); // NOI18N
        btnApply.setName("btnApply"); // NOI18N

        txtAddress.setText(resourceMap.getString("txtAddress.text")); // NOI18N
        // The cfg value immediately replaces the resource text set on the line above.
        txtAddress.setText(cfg.getAddress().getHostAddress());
        txtAddress.setName("txtAddress"); // NOI18N

        txtPort.setText(resourceMap.getString("txtPort.text")); // NOI18N
        txtPort.setText(Integer.toString(cfg.getPort()));
        txtPort.setName("txtPort"); // NOI18N

        txtFolder.setText(resourceMap.getString("txtFolder.text")); // NOI18N
        txtFolder.setText(cfg.getFolder().getAbsolutePath());
        txtFolder.setName("txtFolder"); // NOI18N

        txtRepoSize.setText(resourceMap.getString("txtRepoSize.text")); // NOI18N
        txtRepoSize.setText(Integer.toString(cfg.getMaxSize()));
        txtRepoSize.setName("txtRepoSize"); // NOI18N

        txtConfig.setText(resourceMap.getString("txtConfig.text")); // NOI18N
        // The full path is shown here even when defaults are in use; the constructor's call to
        // reloadConfig then swaps in the placeholder.
        txtConfig.setText(cfg.getDefaultConfigFile().getAbsolutePath());
        txtConfig.setName("txtConfig"); // NOI18N

        lblConfig.setText(resourceMap.getString("lblConfig.text")); // NOI18N
        lblConfig.setName("lblConfig"); // NOI18N

        lblPort.setText(resourceMap.getString("lblPort.text")); // NOI18N
        lblPort.setName("lblPort"); // NOI18N

        lblRepository.setText(resourceMap.getString("lblRepository.text")); // NOI18N
        lblRepository.setName("lblRepository"); // NOI18N

        lblRepositorySize.setText(resourceMap.getString("lblRepositorySize.text")); // NOI18N
        lblRepositorySize.setName("lblRepositorySize"); // NOI18N

        lblAddress.setText(resourceMap.getString("lblAddress.text")); // NOI18N
        lblAddress.setName("lblAddress"); // NOI18N

        btnConfigFile.setAction(actionMap.get("openConfig")); // NOI18N
        btnConfigFile.setText(resourceMap.getString("btnConfigFile.text")); // NOI18N
        btnConfigFile
                .setToolTipText(resourceMap.getString("btnConfigFile.toolTipText")); // NOI18N
        btnConfigFile.setName("btnConfigFile"); // NOI18N

        jSeparator2.setName("jSeparator2"); // NOI18N

        jSeparator3.setName("jSeparator3"); // NOI18N

        jSeparator4.setName("jSeparator4"); // NOI18N

        btnRepository.setAction(actionMap.get("openRepository")); // NOI18N
        btnRepository.setText(resourceMap.getString("btnRepository.text")); // NOI18N
        btnRepository.setToolTipText(resourceMap.getString("btnRepository.toolTipText")); // NOI18N
        btnRepository.setName("btnRepository"); // NOI18N

        btnDefaults.setAction(actionMap.get("resetToDefaults")); // NOI18N
        btnDefaults.setText(resourceMap.getString("btnDefaults.text")); // NOI18N
        btnDefaults.setToolTipText(resourceMap.getString("btnDefaults.toolTipText")); // NOI18N
        btnDefaults.setName("btnDefaults"); // NOI18N

        lblType.setText(resourceMap.getString("lblType.text")); // NOI18N
        lblType.setName("lblType"); // NOI18N

        // The combo entries come from the getTypeDesc() array in its order, which is why a type
        // value can serve directly as a selection index here, in reloadConfig and in apply.
        cbxType.setModel(new javax.swing.DefaultComboBoxModel(cfg.getTypeDesc()));
        cbxType.setSelectedIndex(cfg.getType());
        cbxType.setName("cbxType"); // NOI18N

        jSeparator5.setName("jSeparator5"); // NOI18N

        lblFragments.setText(resourceMap.getString("lblFragments.text")); // NOI18N
        lblFragments.setName("lblFragments"); // NOI18N

        // No text is set for this field here; it stays empty until reloadConfig fills it from
        // getFragmentCount.
        txtFragments.setName("txtFragments"); // NOI18N

        lblChecksums.setText(resourceMap.getString("lblChecksums.text")); // NOI18N
        lblChecksums.setName("lblChecksums"); // NOI18N

        // Like txtFragments, this field is first filled by reloadConfig, from getChecksumCount.
        txtChecksums.setName("txtChecksums"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        // Horizontally, the first block is a column of trailing-aligned labels beside a column of
        // fields that start at 369 pixels and can grow, followed by a 9-pixel gap and the two
        // browse buttons. The separators span the full width, starting at 582 pixels. The bottom
        // row places Defaults on the left, then a stretchable gap, then Apply and Cancel. The
        // fragment and checksum rows sit in their own block, indented by 50 pixels.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(
                                                lblType,
                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(
                                                lblRepositorySize,
                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(
                                                lblRepository,
                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(
                                                lblPort,
                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(
                                                lblAddress,
                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(
                                                lblConfig,
                                                javax.swing.GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(
                                                layout.createSequentialGroup()
                                                        .addGroup(
                                                                layout.createParallelGroup(
                                                                        javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(
                                                                                txtPort,
                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                369,
                                                                                Short.MAX_VALUE)
                                                                        .addComponent(
                                                                                txtAddress,
                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                369,
                                                                                Short.MAX_VALUE)
                                                                        .addComponent(
                                                                                txtFolder,
                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                369,
                                                                                Short.MAX_VALUE)
                                                                        .addComponent(
                                                                                txtRepoSize,
                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                369,
                                                                                Short.MAX_VALUE)
                                                                        .addComponent(
                                                                                txtConfig,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                369,
                                                                                Short.MAX_VALUE))
                                                        .addPreferredGap(
                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                9,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(
                                                                layout.createParallelGroup(
                                                                        javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(
                                                                                btnConfigFile,
                                                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                                                        .addComponent(
                                                                                btnRepository,
                                                                                javax.swing.GroupLayout.Alignment.TRAILING)))
                                        .addComponent(
                                                cbxType,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                138,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
                .addComponent(jSeparator2, javax.swing.GroupLayout.Alignment.TRAILING,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 582,
                        Short.MAX_VALUE)
                .addComponent(jSeparator3, javax.swing.GroupLayout.Alignment.TRAILING,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 582,
                        Short.MAX_VALUE)
                .addComponent(jSeparator4, javax.swing.GroupLayout.Alignment.TRAILING,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 582,
                        Short.MAX_VALUE)
                .addGroup(
                        javax.swing.GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup()
                                .addGap(58, 58, 58)
                                .addComponent(btnDefaults)
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                        307, Short.MAX_VALUE)
                                .addComponent(btnApply)
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btnCancel).addContainerGap())
                .addComponent(jSeparator5, javax.swing.GroupLayout.DEFAULT_SIZE, 582,
                        Short.MAX_VALUE)
                .addGroup(
                        layout.createSequentialGroup()
                                .addGap(50, 50, 50)
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(
                                                        lblChecksums,
                                                        javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addComponent(
                                                        lblFragments,
                                                        javax.swing.GroupLayout.Alignment.TRAILING))
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(
                                                        txtChecksums,
                                                        javax.swing.GroupLayout.Alignment.TRAILING,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        369,
                                                        Short.MAX_VALUE)
                                                .addComponent(
                                                        txtFragments,
                                                        javax.swing.GroupLayout.Alignment.TRAILING,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        369,
                                                        Short.MAX_VALUE))
                                .addGap(77, 77, 77))
                .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 582,
                        Short.MAX_VALUE));
        // Vertically, the rows run top to bottom: config file, address, port, repository folder,
        // repository size, type, fragments and checksums, with separators between the groups. Each
        // row is baseline-aligned, and an unbounded gap before the button row takes up any extra
        // height.
        layout.setVerticalGroup(layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(
                                                txtConfig,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnConfigFile)
                                        .addComponent(lblConfig))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSeparator2,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 2,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(
                                                txtAddress,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblAddress))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(
                                                txtPort,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblPort))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSeparator3,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 2,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(
                                                txtFolder,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblRepository)
                                        .addComponent(btnRepository))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblRepositorySize)
                                        .addComponent(
                                                txtRepoSize,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSeparator4,
                                javax.swing.GroupLayout.PREFERRED_SIZE, -1,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblType)
                                        .addComponent(cbxType,
                                                javax.swing.GroupLayout.PREFERRED_SIZE, -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSeparator5,
                                javax.swing.GroupLayout.PREFERRED_SIZE, -1,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(
                                                txtFragments,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblFragments))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(
                                                txtChecksums,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                -1,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblChecksums))
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSeparator1,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 10,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnApply)
                                        .addComponent(btnCancel)
                                        .addComponent(btnDefaults))
                        .addContainerGap()));

        // pack sizes the dialog from the preferred sizes computed by the layout above, after the
        // minimum size has already been set.
        pack();
    }

    /**
     * All widget fields stay null until initComponents assigns them. The jSeparator fields are
     * only placed in the layout and are not read anywhere else.
     */
    private JButton btnApply;
    private JButton btnCancel;
    private JButton btnConfigFile;
    private JButton btnDefaults;
    private JButton btnRepository;
    private JComboBox cbxType;
    /**
     * The same chooser instances are reused for every open call, so each one keeps the directory
     * it showed last time.
     */
    private JFileChooser fcConfig;
    private JFileChooser fcFolder;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JLabel lblAddress;
    private JLabel lblChecksums;
    private JLabel lblConfig;
    private JLabel lblFragments;
    private JLabel lblPort;
    private JLabel lblRepository;
    private JLabel lblRepositorySize;
    private JLabel lblType;
    private JTextField txtAddress;
    private JTextField txtChecksums;
    private JTextField txtConfig;
    private JTextField txtFolder;
    private JTextField txtFragments;
    private JTextField txtPort;
    private JTextField txtRepoSize;
}
