/*
 * Builds a Swing window that drives a card reader through the MTPPSCRA native library and logs
 * every status and result it returns. The constructor loads the native DLLs, registers the frame
 * with ppscra.init, and wires each button to a request method. Each request method shows the
 * working icon, calls the device and logs the status code. Card, PIN, signature and EMV results
 * arrive in the on... callbacks, which log them and set the icon. onEMVDataComplete answers the
 * ARQC and sets bARQC_Received, which onEMVTransactionComplete reads and then clears. In Listen
 * mode, openDevice starts a ServerSocket instead, and each accepted device gets an MTPPSCRAServer
 * kept in serverList.
 */
package com.syvivia.sample;

import com.syvivia.windows.ppscra.MTPPSCRA;
import com.syvivia.windows.ppscra.SyviViaPPUSCRAEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Swing test frame for the MTPPSCRA reader. It has connect controls at the top, one tab per
 * feature (MSR, PIN, EMV, Other) and a status icon. Button handlers call the device, and results
 * come back through the SyviViaPPUSCRAEvent methods below.
 */
public class MTPPSCRASample extends JFrame implements SyviViaPPUSCRAEvent, MyListener {
	/**
	 * Starts null and is assigned only near the end of the constructor; clearTextArea and LogEntry
	 * check it because log calls made before then must not touch the tabs.
	 */
	private JTabbedPane centerPanel = null;
	private JPanel contentPane;
	/**
	 * The single device handle shared by every request method, every callback and every
	 * MTPPSCRAServer created in onConnected.
	 */
	private MTPPSCRA ppscra;
	/**
	 * Holds the connection string passed to openDevice. refresh fills it with matching devices,
	 * and the IP and TLS12 branches make it editable for a typed address.
	 */
	private JComboBox deviceURI;
	private JButton btnOpen;
	private JButton btnClose;
	private JButton btnRefresh;
	private JButton btnLoadCert;
	private JButton btnStartEMVTransaction;
	private JButton btnBypassPin;
	private JButton btnCancel;
	/**
	 * A 48x48 icon slot that showSuccess, showFailure, showRunning and showTimeout replace, so it
	 * always shows the outcome of the most recent step.
	 */
	private JLabel lblStatus;
	/**
	 * Read-only output for the MSR tab (index 0 in clearTextArea and LogEntry). Only logMSR
	 * appends to it, and it does so on the event thread.
	 */
	private JTextArea msrLog;
	private JTextArea pinLog;
	private JTextArea emvLog;
	private JTextArea otherLog;
	private JScrollPane msrScroll;
	private JScrollPane pinScroll;
	private JScrollPane emvScroll;
	private JScrollPane otherScroll;
	/**
	 * Together with chckbxMsr and chckbxChip, this sets one bit of the card-input mask that
	 * requestSmartCard builds.
	 */
	private JCheckBox chckbxContactless;
	private JCheckBox chckbxMsr;
	private JCheckBox chckbxChip;

	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
	/**
	 * Kept static so the handler stays attached to LOGGER for the life of the process. It stays
	 * null if the constructor could not open the log file.
	 */
	private static FileHandler logFile;

	/**
	 * Debug print message option.
	 */
	private static boolean DebugIsOn = true;
	private static String AppVersion = "1.0.0.5";
	private static String AppAgileVersion = "v100";
	private static String PartNumber = " - PN: 1000006103";
	private static String AppTitle = "DynaPro/Go/Mini Test Application - " + AppAgileVersion + PartNumber;
	/**
	 * Set only by the connect-type listener: true for "Listen", false for every other choice. It
	 * decides whether openDevice and closeDevice use the local server or ppscra.
	 */
	private boolean bListen = false;
	/**
	 * Set to true in onConnected once a server has initialized and started.
	 */
	private boolean bTLSConnected = false;
	/**
	 * Created by StartServer and stopped by StopServer, which dereferences it, so Close in Listen
	 * mode expects a prior Open.
	 */
	private ServerSocket serverSocket = null;
	/**
	 * One entry per accepted device connection. onConnected adds to it, while RemoveServerInList
	 * and StopServer remove from it, and OnServerListUpdate reports its size.
	 */
	private List<MTPPSCRAServer> serverList = new ArrayList<MTPPSCRAServer>();
	/**
	 * Raised by onEMVDataComplete after it sends an acquirer response. onEMVTransactionComplete
	 * reads it to skip its own DFDF1A status check, then resets it for the next transaction.
	 */
	private boolean bARQC_Received = false;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread, as Swing requires. Any
		// constructor failure is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MTPPSCRASample frame = new MTPPSCRASample();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Transaction status text keyed by the DFDF1A tag value in the batch data.
	 * onEMVTransactionComplete looks up its two-character code here; a code not in the map prints
	 * as null.
	 */
	private Map<String,String> TransStatusDict = new HashMap<String,String>() {{
	    put("00", "Accept");
	    put("01", "Decline");
	    put("02", "Error");
	    put("10", "Cancelled by Host");
	    put("11", "Confirm Amount No");
	    put("12", "Confirm Amount Timeout");
	    put("13", "Confirm Amount Cancel");
	    put("14", "MSR Select Credit");
	    put("15", "MSR Select Debit");
	    put("16", "MSR Select Credit/Debit timeout");
	    put("17", "MSR Select Credit/Debit cancel");	    
	    put("18", "Signature Capture Cancelled by Host");
	    put("19", "Signature Capture Timeout");
	    put("1A", "Signature Capture e Cancelled by Cardholder");
	    put("1B", "PIN entry Cancelled by Host");
	    put("1C", "PIN entry timeout");
	    put("1D", "PIN entry Cancelled by Cardholder");
	    put("1E", "Manual Selection Cancelled by Host");
	    put("1F", "Manual Selection timeout");
	    put("20", "Manual Selection Cancelled by Cardholder");
	    put("21", "Waiting For Card Cancelled by Host");
	    put("22", "Waiting For Card Timeout");
	    put("23", "Waiting For Card Cancelled by Cardholder");
	    put("24", "Waiting For Card ICC Seated");
	    put("25", "Waiting For Card MSR Swiped");
	    put("FF", "Unknown");		
	 }};

	/**
	 * Operation status text keyed by a status byte written as two uppercase hex digits; for
	 * example, status 0x8A becomes "8A". showOpStatusMsg looks codes up here, and an entry
	 * containing "Timeout" switches the icon to the timeout image.
	 */
	private Map<String,String> OpStatusDict = new HashMap<String,String>() {{
	    put("00", "OK / Done");
	    put("01", "User Cancel");
	    put("02", "Timeout");
	    put("03", "Host Cancel");
	    put("04", "Verify fail");
	    put("05", "Keypad Security");
	    put("06", "Calibration Done");
	    put("07", "Write with duplicate RID and index");
	    put("08", "Write with corrupted Key");
	    put("09", "CA Public Key reached maximum capacity");
	    put("0A", "CA Public Key read with invalid RID or Index");
	    put("80", "System Error");
	    put("81", "System not Idle");
	    put("82", "Data Error");
	    put("83", "Length Error");
	    put("84", "PAN Exists");
	    put("85", "No Key or Key is incorrect");
	    put("86", "System busy");
	    put("87", "System Locked");
	    put("88", "Auth required");
	    put("89", "Bad Auth");
	    put("8A", "System not Available");
	    put("8B", "Amount Needed");
	 }};	

	/**
	 * Create the frame.
	 */
	public MTPPSCRASample() {
	    
        try {
			// Level ALL lets every entry, FINE included, through the logger. The FileHandler
			// writes MTPPSCRASample.txt in the working directory, so each log line lands there
			// whether or not it also reaches a tab.
			LOGGER.setLevel(Level.ALL);
			logFile = new FileHandler("MTPPSCRASample.txt");
			LOGGER.addHandler(logFile);
			
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// An empty path resolves to the working directory, so every native library below is
		// expected beside the place the program was started from.
		Path currentRelativePath = Paths.get("");
		DebugMsg("Current Working Directory: " + currentRelativePath.toAbsolutePath());	
		// Paths are joined with the platform's separator, so each DLL path stays in the working
		// directory on every OS.
		String fileSeparator = File.separator;
		String osName = System.getProperty("os.name").toUpperCase();
		String osVersion = System.getProperty("os.version").toUpperCase();

	    // On Windows, os.version is parsed as a decimal. For example, "10.0" gives 10.0 > 6.1 and
	    // loads MTPPBLE.dll, while "6.1" takes the else branch and loads no BLE library.
	    if (osName.contains("WIN")) {
	    	DebugMsg("OS: " + osName);
	    	DebugMsg("OS Version: " + osVersion);		  
	    	BigDecimal version = new BigDecimal(osVersion);
	    	double dOsVersion = version.doubleValue();

	    	if (dOsVersion > 6.1) {
		    	DebugMsg("OS Version greater than Windows 7. OS Version = " + dOsVersion);
				System.load(currentRelativePath.toAbsolutePath() + fileSeparator + "MTPPBLE.dll");	    		
	    	}
	    	else {
		    	DebugMsg("Windows 7 or older detected. No BLE support. OS Version = " + dOsVersion);
	    	}
	    }

		// Load DLLs
	    System.load(currentRelativePath.toAbsolutePath() + fileSeparator + "MTPPSCRA.dll");
	    // All three loads must come before new MTPPSCRA(), whose methods rely on these native
	    // libraries already being in the process.
	    System.load(currentRelativePath.toAbsolutePath() + fileSeparator + "MTPPSCRAJ.dll");
	
		// init MTPPSCRA object
		ppscra = new MTPPSCRA();
		// The frame itself is handed over as the SyviViaPPUSCRAEvent implementation, so the on...
		// methods below receive the device callbacks.
		ppscra.init(this);
		
		// UIS
		MTPPSCRASample frame = this;
		setTitle(AppTitle);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 686, 703);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel logoPanel = new JPanel();
		logoPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		JLabel logoLabel = new JLabel("");		
		Image img = new ImageIcon(this.getClass().getResource("/syvivia_logo_small.png")).getImage();
		logoLabel.setIcon(new ImageIcon(img));
		logoPanel.add(logoLabel);
		
		northPanel.add(logoPanel, BorderLayout.NORTH);
		JPanel connectPanel = new JPanel();
		connectPanel.setBorder(new EmptyBorder(5, 5, 25, 5));
		connectPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		northPanel.add(connectPanel, BorderLayout.CENTER);
		
		contentPane.add(northPanel, BorderLayout.NORTH);
		
		
		JComboBox connectType = new JComboBox();
		connectType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs on every selection, including the one forced at the end of the constructor.
				// By then deviceURI and all the buttons it touches exist.
				String cbString = connectType.getSelectedItem().toString();
				
				// For USB or BLE, the list is filled from the SDK's device list by prefix, so only
				// devices of that transport can be chosen.
				if (cbString.startsWith("USB") || cbString.startsWith("BLE")) {
					frame.refresh(cbString);
				    deviceURI.setEditable(false);
					btnRefresh.setEnabled(true);
					btnLoadCert.setEnabled(false);
					btnBypassPin.setEnabled(false);
					btnCancel.setEnabled(false);
					bListen = false;
				}
				else if (cbString.startsWith("IP")) {
					// Device IP and Port
					deviceURI.setModel(new DefaultComboBoxModel(new String[] { "IP://[IPAddress]" }));
					deviceURI.setEditable(true);
					deviceURI.requestFocus();
					btnRefresh.setEnabled(false);
					btnLoadCert.setEnabled(false);
					bListen = false;
					
				}
				else if (cbString.startsWith("TLS12")) {
					// Connect by TLS12
					deviceURI.setModel(new DefaultComboBoxModel(new String[] { "TLS12://TLS[SerialNumber]" }));
					deviceURI.setEditable(true);
					deviceURI.requestFocus();
					btnRefresh.setEnabled(false);
					btnLoadCert.setEnabled(true);
					bListen = false;
				}
				else if (cbString.startsWith("Listen")) {
					// Listen for device
					deviceURI.setModel(new DefaultComboBoxModel(new String[] { "Click \"Open\" and start your client" }));
					deviceURI.setEditable(false);
					btnRefresh.setEnabled(false);
					btnLoadCert.setEnabled(true);
					bListen = true;
				}				
			}
		});
		// Only "USB" is offered, so the IP, TLS12 and Listen branches above are reached only if
		// more entries are added here.
		connectType.setModel(new DefaultComboBoxModel(new String[] { "USB"}));
		connectPanel.add(connectType);
		deviceURI = new JComboBox();
		deviceURI.setPreferredSize(new Dimension(200, 21));
		connectPanel.add(deviceURI);
		
		btnOpen = new JButton("Open");
		btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// openDevice reads bListen, so the result depends on the transport chosen last.
				frame.openDevice(); 
			}
		});
		connectPanel.add(btnOpen);
		
		btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.closeDevice(); 
			}
		});
		connectPanel.add(btnClose);
		
		btnRefresh = new JButton("Refresh");
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cbString = connectType.getSelectedItem().toString();
				frame.refresh(cbString); 
			}
		});		
		connectPanel.add(btnRefresh);
		
		JButton btnSessionEnd = new JButton("End Session");
		btnSessionEnd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.endSession();
			}
		});
		connectPanel.add(btnSessionEnd);

		btnLoadCert = new JButton("Load Cert (TLS12)");
		btnLoadCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.loadCertFile();
			}
		});
		connectPanel.add(btnLoadCert);
		// The certificate button is created and enabled by the TLS12 and Listen branches but stays
		// hidden.
		btnLoadCert.setVisible(false);
				
		lblStatus = new JLabel("");
		lblStatus.setPreferredSize(new Dimension(48, 48));
		connectPanel.add(lblStatus);
		
		centerPanel = new JTabbedPane(JTabbedPane.TOP);
		contentPane.add(centerPanel, BorderLayout.CENTER);
				
		JPanel MSRPanel = new JPanel();
		centerPanel.addTab("MSR", null, MSRPanel, null);
		MSRPanel.setLayout(new BorderLayout(0, 0));
		
		// MSR control panel
		JPanel msrPanel = new JPanel();
		MSRPanel.add(msrPanel, BorderLayout.NORTH);
		JButton btnSwipeCard = new JButton("Request Card Swipe");
		btnSwipeCard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestSwipeCard();
			}
		});

		msrPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		msrPanel.add(btnSwipeCard);
		
		msrLog = new JTextArea();
		msrLog.setEditable(false);
		msrScroll = new JScrollPane(msrLog);
		MSRPanel.add(msrScroll, BorderLayout.CENTER);
		
		JPanel pinPanel = new JPanel();
		centerPanel.addTab("PIN", null, pinPanel, null);
		pinPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel pinControlPanel = new JPanel();
		pinPanel.add(pinControlPanel, BorderLayout.NORTH);
		pinControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JButton btnEnterPINCommand = new JButton("Enter PIN");
		btnEnterPINCommand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Mode 0 requests an initial PIN; the Re-enter button below sends mode 3 through
				// the same method.
				frame.requestPIN((byte)0);
			}
		});
		pinControlPanel.add(btnEnterPINCommand);
		
		JButton btnRepeatPINCommand = new JButton("Re-enter PIN");
		btnRepeatPINCommand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.requestPIN((byte)3);
			}
		});
		pinControlPanel.add(btnRepeatPINCommand);
		
		JButton btnVerifyPINCommand = new JButton("Verify PIN");
		btnVerifyPINCommand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestVerifyPIN();
			}
		});
		pinControlPanel.add(btnVerifyPINCommand);

		pinLog = new JTextArea();
		pinLog.setEditable(false);
		pinScroll = new JScrollPane(pinLog);
		pinPanel.add(pinScroll, BorderLayout.CENTER);
		
		JPanel emvPanel = new JPanel();
		centerPanel.addTab("EMV", null, emvPanel, null);
		emvPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel emvControlPanel = new JPanel();
		emvPanel.add(emvControlPanel, BorderLayout.NORTH);
		emvControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JPanel panel = new JPanel();
		emvControlPanel.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		chckbxMsr = new JCheckBox("MSR");
		panel.add(chckbxMsr, BorderLayout.NORTH);
		
		chckbxChip = new JCheckBox("Chip");
		// Chip starts checked, so by default requestSmartCard offers only the chip input (mask
		// value 2).
		chckbxChip.setSelected(true);
		panel.add(chckbxChip);
		
		chckbxContactless = new JCheckBox("Contactless");
		panel.add(chckbxContactless, BorderLayout.SOUTH);
						
		btnStartEMVTransaction = new JButton("Start EMV Transaction");
		btnStartEMVTransaction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestSmartCard();
			}
		});

		emvControlPanel.add(btnStartEMVTransaction);
		
		btnBypassPin = new JButton("Bypass PIN");
		btnBypassPin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestByPassPIN();
			}
		});
		emvControlPanel.add(btnBypassPin);
		
		btnCancel = new JButton("Cancel Operation");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestCancelOperation();
			}
		});
		emvControlPanel.add(btnCancel);		
		
		emvLog = new JTextArea();
		emvLog.setEditable(false);
		emvScroll = new JScrollPane(emvLog);
		emvPanel.add(emvScroll, BorderLayout.CENTER);
		
		JPanel OtherPanel = new JPanel();
		centerPanel.addTab("Other", null, OtherPanel, null);
		OtherPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel otherControlPanel = new JPanel();
		OtherPanel.add(otherControlPanel, BorderLayout.NORTH);
		otherControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JButton btnDisplayMessage = new JButton("Display Message");
		btnDisplayMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.displayMessage();
			}
		});
		otherControlPanel.add(btnDisplayMessage);
		
		JButton btnGetInfo = new JButton("Get Device Info.");
		btnGetInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestDeviceInfo();
			}
		});
		otherControlPanel.add(btnGetInfo);
				
		JButton btnGetSignature = new JButton("Get Signature");
		btnGetSignature.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestSignature();
			}
		});
		otherControlPanel.add(btnGetSignature);


		JButton btnGetManualEntry = new JButton("Get Manual Entry");
		btnGetManualEntry.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.getCardManual();
			}
		});
		otherControlPanel.add(btnGetManualEntry);		

		JButton btnGetUserDataEntry = new JButton("Get User Entry");
		btnGetUserDataEntry.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.requestUserDataEntry();
			}
		});
		otherControlPanel.add(btnGetUserDataEntry);		
		
		otherLog = new JTextArea();
		// Unlike the other three logs, this text area is left editable.
		otherScroll = new JScrollPane(otherLog);
		OtherPanel.add(otherScroll, BorderLayout.CENTER);
		
		// Selecting index 0 after every control exists makes JComboBox fire its action event. The
		// listener then runs once and fills deviceURI with the current USB devices.
		connectType.setSelectedIndex(0);
				
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPane.add(southPanel, BorderLayout.SOUTH);
		
		JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				frame.clearTextArea();
			}
		});
		southPanel.add(btnClear);
	}
	
	/**
	 * Posts the append to the event dispatch thread, so device callbacks on any thread change the
	 * text area only there. Moving the caret to the end keeps the newest line in view.
	 */
	public void logMSR(String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				msrLog.append(msg + "\n");
				msrLog.setCaretPosition(msrLog.getDocument().getLength());
			}
		});
	}

	public void logPIN(String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pinLog.append(msg + "\n");
				pinLog.setCaretPosition(pinLog.getDocument().getLength());
			}
		});
	}
	
	public void logEMV(String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				emvLog.append(msg + "\n");
				emvLog.setCaretPosition(emvLog.getDocument().getLength());
			}
		});
	}
	
	public void logOther(String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				otherLog.append(msg + "\n");
				otherLog.setCaretPosition(otherLog.getDocument().getLength());
			}
		});
	}
	
    public void refresh(String cbString) {
        String[] deviceList = (ppscra.getDeviceList()).split(",");
        List<String> listOfDevices = new ArrayList<String>();
        
        for (String device: deviceList) {
            if (device.startsWith(cbString)) {
                listOfDevices.add(device);
            }
        }

        deviceURI.setModel(new DefaultComboBoxModel(listOfDevices.toArray()));
    }    
	
    /**
     * In Listen mode this only starts the local server. Otherwise it opens the selected URI, or an
     * empty name if nothing is selected, and a nonzero result sets the failure icon.
     */
    public void openDevice() {
    	showRunning();
    	
    	if (bListen) {
    		StartServer();
    	}
    	else {
    		String pszLegacyDeviceName = "";
    		
    		try {
    			// The item can be null when refresh found no devices. The try block also swallows
    			// any exception raised while reading it, leaving the empty name.
    			if (deviceURI.getSelectedItem() != null) {
    				pszLegacyDeviceName = deviceURI.getSelectedItem().toString();
    			}
    		}
    		catch (Exception e) {
    			
    		}
    		
    		long lResult = ppscra.openDevice(pszLegacyDeviceName);
    		appendMessage("openDevice(" + pszLegacyDeviceName + ") : " + lResult);

    		if (lResult != 0) {
    			showFailure();
    		}
    			
    			printSeparator();
    	}
    }    	
    
    /**
     * Mirrors openDevice: Listen mode stops the server and every client session, while the other
     * modes close ppscra. Success is shown whatever closeDevice returns.
     */
    public void closeDevice() {
    	showRunning();
    	
    	if (bListen) {
    		StopServer();
    	}
    	else {
    		long lResult = ppscra.closeDevice();
    		appendMessage("closeDevice() : " + lResult);		
    		showSuccess();
    		printSeparator();
    	}
    }

    
    /**
     * Ends the device session with argument 0x00, the same value each request below sends before
     * starting a new operation.
     */
    public void endSession() {
    	if (ppscra.isDeviceOpened()) {
    		showRunning();
    		long lResult = ppscra.endSession((byte)0x00);
    		appendMessage("endSession() : " + lResult);		
    		showSuccess();
    		printSeparator();
    	}
    	else {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    	}
    }

	/**
	 * Ends any open session first, then asks for a swipe with a 30-second timeout, auto-enter on
	 * and mode 1. The card data itself arrives later in onCardRequestComplete.
	 */
	public void requestSwipeCard() {
		
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}

		showRunning();
		ppscra.endSession((byte)0x00);
		
		final long cardMode = 1;
	    final String endChar = "|";
	    final byte bAutoEnter = 1;
	    final byte cardTimeout = 30;
	    
		// The status logged here comes from getStatusCode right after the call; lResult goes only
		// to the debug log.
		long lResult = ppscra.requestCard(cardTimeout, bAutoEnter, (byte)cardMode, endChar);
		appendMessage(String.format("requestSwipeCard: opStatus = %02x", ppscra.getStatusCode()));
		DebugMsg("requestSwipeCard: lResult = " + lResult);
		printSeparator();
	}
	
	/**
	 * Ends any open session, then sends a PIN request with a 15-second timeout and a 4 to 6 digit
	 * length. Modes 1 and 2 first send an amount of "10", and mode 4 asks for response type 0x02
	 * instead of 0x01. The buttons send only modes 0 and 3, so both take the plain path. The
	 * result arrives in onPINRequestComplete.
	 */
	public void requestPIN(byte pinMode) {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		
		long lResult = 0;
		byte sMinPINLen, sMaxPINLen;
		int opStatus[] = new int[1];
		byte bClearTextresponseType = 0x01;
	    byte bTimeout = 15;
	    byte bPINmode = pinMode;		//0 = intial PIN, 1 = intial PIN with amount, 3 = repeat PIN
	    byte bPINoption = 0;
	    sMinPINLen = 4;
	    sMaxPINLen = 6;

	    ppscra.endSession((byte)0x00);
	    
		// lResult was set to 0 above, so this block always runs.
		if (lResult == 0) { 
			if (pinMode == 1 || pinMode == 2) {
				bPINoption = 0;
			    // setAmount reports its own status through the one-element opStatus array, which
			    // the SDK fills in.
			    lResult = ppscra.setAmount(bPINoption, "10", opStatus);
				appendMessage(String.format("setAmount: lResult = %02x, opStatus = %02x", lResult, opStatus[0]));				
				DebugMsg("setAmount: lResult = " + lResult);	
			}
			
			// set PIN mode
			bPINoption = 0;				
			if (pinMode == 4) {
				bClearTextresponseType = 0x02;
			}

			lResult = ppscra.requestPIN(bTimeout, bPINmode, sMinPINLen, sMaxPINLen, bClearTextresponseType, bPINoption, ",");

			appendMessage(String.format("requestPIN: pinMode = %02x, option = %02x, opStatus = %02x", pinMode, bPINoption, ppscra.getStatusCode()));
			DebugMsg("requestPIN: lResult = " + lResult);
		}
		
		printSeparator();
	}
	
	/**
	 * Uses the same PIN parameters as requestPIN, but with option 0x03 and mode 0, and without
	 * ending the session first. The icon follows the status code read right after the call.
	 */
	public void requestVerifyPIN() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		
		long lResult = 0;
		byte sMinPINLen, sMaxPINLen;
		byte bClearTextresponseType = 0x01;
	    byte bTimeout = 15;
	    byte bPINmode = 0x00;		//0 = intial PIN, 1 = intial PIN with amount, 3 = repeat PIN
	    byte bPINoption = 0;
	    sMinPINLen = 4;
	    sMaxPINLen = 6;
	    
		if (lResult == 0) { 					
			bPINoption = 0x03;
			lResult = ppscra.requestPIN(bTimeout, bPINmode, sMinPINLen, sMaxPINLen, bClearTextresponseType, bPINoption, ",");
			long nStatus = ppscra.getStatusCode();
			appendMessage(String.format("requestPIN: option = %02x, opStatus = %02x", bPINoption, nStatus));
			DebugMsg("requestPIN: lResult = " + lResult);
			if (nStatus == 0) {
				showSuccess();
			}
			else {
				showFailure();
	        	// Masks the status to one byte and formats it as two uppercase hex digits,
	        	// matching the keys of OpStatusDict; for example, 0x02 becomes "02".
	        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
			}
		}
		
		printSeparator();
	}	
	
	/**
	 * Asks for a signature with a 30-second timeout and both flags set to 1. The captured data
	 * arrives later in onSignatureArrived.
	 */
	public void requestSignature() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		
		long lResult;
	    byte bTimestamp = 1;
	    byte bMessage = 1;
	    byte bTimeout = 30;

		lResult = ppscra.requestSignature(bTimeout, bTimestamp, bMessage);
		long nStatus = ppscra.getStatusCode();
		appendMessage(String.format("requestSignature: opStatus = %02x", nStatus));
		DebugMsg("requestSignature: lResult = " + lResult);
		if (nStatus == 0) {
			showSuccess();
		}
		else {
			showFailure();
        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
		}
		
		printSeparator();
	}	
	
	/**
	 * Starts an EMV transaction. Bypass and Cancel are enabled first and disabled again if the
	 * immediate status is nonzero; otherwise onEMVTransactionComplete disables them when the
	 * transaction ends.
	 */
	public void requestSmartCard() {
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
    	btnBypassPin.setEnabled(true);
    	btnCancel.setEnabled(true);

    	// The three check boxes combine into one input mask: contactless 4, chip 2 and MSR 1. For
    	// example, chip plus MSR gives 2 + 1 = 3, and all three give 7.
    	int bContactless = chckbxContactless.isSelected() ? 0x04 : 0x00;
    	int bChip = chckbxChip.isSelected() ? 0x02 : 0x00;
    	int bMSR = chckbxMsr.isSelected() ? 0x01 : 0x00;

		long lResult;

	    byte bTimeoutCardInput = 30;
	    byte bTimeoutIdleState = 30;
	    byte bRequestType = 0x01;
	    byte bCashbackOption = 0x00;
	    byte bAvailableCardInput = (byte)(bContactless + bChip + bMSR);
	    byte bOpType = 0x00;
		// Uses the same six-byte layout as sCashback below, whose all-zero value is marked $0.00.
		byte sAmount[] = new byte[]{0x00, 0x00, 0x00, 0x00, 0x09, (byte)0x99};
	    byte sCashback[] = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; //$0.00
	    
		// A zero-filled 35-byte block is passed as the extra data.
		byte[] iExtraData = new byte[35];
		
		// Any previous session is ended first, so the transaction starts from an idle device.
		ppscra.endSession((byte)0x00);
		
	    lResult = ppscra.requestSmartCard(bAvailableCardInput, bTimeoutIdleState, bTimeoutCardInput, bRequestType, 
	    		bCashbackOption, sAmount, bOpType, sCashback, iExtraData);
	    
		long nStatus = ppscra.getStatusCode();
		appendMessage(String.format("requestSmartCard: opStatus = %02x", nStatus));
		DebugMsg("requestSmartCard: lResult = " + lResult);
		
		if (nStatus == 0) {
			showSuccess();
		}
		else {
			showFailure();
        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
        	btnBypassPin.setEnabled(false);    	
        	btnCancel.setEnabled(false);
		}
		
		printSeparator();
	}
	
	/**
	 * Sends the bypass command during a running EMV transaction, while btnBypassPin is enabled,
	 * and reports the status code read right after the call.
	 */
	public void requestByPassPIN() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
    			
		long lResult;

		lResult = ppscra.requestBypassPINCommand();
		long nStatus = ppscra.getStatusCode();
		appendMessage(String.format("requestByPassPIN: opStatus = %02x", nStatus));
		DebugMsg("requestByPassPIN: lResult = " + lResult);
		if (nStatus == 0) {
			showSuccess();
		}
		else {
			showFailure();
        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
		}
		
		printSeparator();
	}
	
	public void requestCancelOperation() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		// The button is disabled before the call, so the cancel can be sent only once per
		// transaction.
		btnCancel.setEnabled(false);
		long lResult;
		lResult = ppscra.cancelOperation();
		long nStatus = ppscra.getStatusCode();
		appendMessage(String.format("requestCancelOperation: opStatus = %02x", nStatus));
		DebugMsg("requestCancelOperation: lResult = " + lResult);
		if (nStatus == 0) {
			showSuccess();
		}
		else {
			showFailure();
        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
		}
		
		printSeparator();
	}
		
    /**
     * Clears only the log of the selected tab, using the same index-to-log mapping as LogEntry.
     */
    public void clearTextArea() {  
    	if (centerPanel != null) {
    		int selectedIndex = centerPanel.getSelectedIndex();
    		if (selectedIndex == 0)
    			msrLog.setText(null);
    		else if (selectedIndex == 1)
    			pinLog.setText(null);
    		else if (selectedIndex == 2)
    			emvLog.setText(null);
    		else if (selectedIndex == 3)
    			otherLog.setText(null);
    	}
    }
    
    /**
     * Sends the message as a big block of type 0x07, then shows it with presentation 0x02 and
     * message ID 0xFF. The device reports completion through onDisplayRequestComplete.
     */
    public void displayMessage() {   
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		appendMessage("Displaying a message on device. Please check device...");

		long lResult;
	
    	int[] opStatus = new int[1];
		
    	String msg = "SyviVia - Welcome";
    	
		// The second header byte is 5 plus the message length. For the 17-character message it is
		// 0x05 + 17 = 22 (0x16), and the finished block is 6 + 17 = 23 bytes.
		byte[] bBlockHeader = new byte[] {0x01, (byte)(0x05 + msg.length()), 0x10, 0x10, 0x10, 0x00};
		byte[] data = new byte[bBlockHeader.length + msg.length()];
		System.arraycopy(bBlockHeader, 0, data, 0, bBlockHeader.length);
		// Copies msg.length() bytes of the encoded message, which matches the character count for
		// this ASCII text.
		System.arraycopy(msg.getBytes(), 0, data, bBlockHeader.length, msg.length());
		lResult = ppscra.sendBigBlockData((byte)0x07, data, opStatus);	    	
				
		byte bPresentation = 0x02;
		byte bDisplayMessageID = (byte)0xFF;
		lResult = ppscra.setDisplayMessage(bPresentation, bDisplayMessageID);		
		DebugMsg("displayMessage: lResult = " + lResult);
		printSeparator();
	}
    
	/**
	 * Builds one multi-line report in memory and appends it only if every query succeeds. If any
	 * call throws, only the exception text goes to the debug log and no success icon is shown.
	 */
	public void requestDeviceInfo() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
	    
    	try {
    		out.println("Model: " + ppscra.getDeviceModel());
    		out.println("Firmware: " + ppscra.getDeviceFirmwareVersion());
    		out.println("Device Serial: " + ppscra.getDeviceSerial());
    		out.println("Product ID: " + ppscra.getProductID());
   		
    		int[] opStatus = new int[1];
		
    		// Information type 0x02 is requested; opStatus is filled in but not read.
    		String deviceCapability = ppscra.requestDeviceInformation((byte)0x02, opStatus);
    		out.println("Device Capability: " + deviceCapability);
    		appendMessage(sw.toString());
    		showSuccess();
    	
    	} catch (Exception exc) {
    		DebugMsg(exc.getLocalizedMessage());
    	}
    	
		printSeparator();
	}

	/**
	 * Ends any open session, then asks the cardholder to key in card data within 60 seconds, with
	 * both name flags set to 0.
	 */
	public void getCardManual() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
	    byte bTimeout = 60;
	    byte bFirstName = 0x00;
	    byte bMiddleName = 0x00;
	    long lResult;
	    
	    ppscra.endSession((byte)0x00);

    	int[] opStatus = new int[1];
		lResult = ppscra.requestManualCardData(bTimeout, bFirstName, bMiddleName, opStatus);
		appendMessage(String.format("getCardManual: lResult = %02x, opStatus = %02x", lResult, opStatus[0]));	
		DebugMsg("displayMessage: lResult = " + lResult);
		printSeparator();
	}

	/**
	 * Requests user data entry with a 30-second timeout, enabling both the non-timeout and the
	 * timeout event. The entered data arrives in onUserDataEntry.
	 */
	public void requestUserDataEntry() {    	
    	if (!ppscra.isDeviceOpened()) {
    		LogEntry(Level.WARNING, "Device NOT open. Select protocol and press Open");
    		return;
    	}
    	
    	showRunning();
		
	    byte bTimeout = 30;
	    byte bNotTimeoutEvent = 0x01;
	    byte bTimeoutEvent = 0x01;
	    
	    long lResult;

    	int[] opStatus = new int[1];
		lResult = ppscra.requestUserDataEntry(bTimeout, bNotTimeoutEvent, bTimeoutEvent, opStatus);
		appendMessage(String.format("requestUserDataEntry: lResult = %02x, opStatus = %02x", lResult, opStatus[0]));	
		DebugMsg("requestUserDataEntry: lResult = " + lResult);
		printSeparator();
	}	
    	    
    /**
     * Each show... method swaps the image in lblStatus, and each image is loaded from the
     * classpath root on every call.
     */
    public void showSuccess() {
    	Image img = new ImageIcon(this.getClass().getResource("/green_small.png")).getImage();
    	lblStatus.setIcon(new ImageIcon(img));
    }

    public void showFailure() {
    	Image img = new ImageIcon(this.getClass().getResource("/red_small.png")).getImage();
    	lblStatus.setIcon(new ImageIcon(img));
    }

    public void showRunning() {
    	Image img = new ImageIcon(this.getClass().getResource("/working_small.png")).getImage();
    	lblStatus.setIcon(new ImageIcon(img));
    }
    
    public void showTimeout() {
    	Image img = new ImageIcon(this.getClass().getResource("/timeout_small.png")).getImage();
    	lblStatus.setIcon(new ImageIcon(img));
    }

    /**
     * When the code is not in OpStatusDict, the message reads null and the icon is left unchanged.
     * When the text contains "timeout" in any case, the failure icon is replaced by the timeout
     * icon.
     */
    public void showOpStatusMsg(String errorCode ) {
		String opStatusMsg = OpStatusDict.get(errorCode);
		appendMessage("##### OPERATION FAILED: OpStatus Message = " + opStatusMsg);
		if (opStatusMsg != null && opStatusMsg.toUpperCase().contains("TIMEOUT")) {
			showTimeout();
		}
    }
    
    /**
     * Logged at FINE like any message, so the separator goes to the file and to the selected tab.
     */
    public void printSeparator() {
		appendMessage("--------------------------------------------------------------------------------------------------\n");
    }
    
	/**
	 * Copies the chosen .p12 file into the working directory as client.p12 and then calls
	 * loadCert, which reads that name back relative to the working directory.
	 */
	private void loadCertFile() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("P12 Files","P12","p12"));
		
		// Start open a file dialog
		fc.setCurrentDirectory(new File(System.getProperty("user.home")));
	    int returnVal = fc.showOpenDialog(this);

	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	        File selFile = fc.getSelectedFile();
	        appendMessage("Selected file: " + selFile.getAbsolutePath());
	        
			String destDir = System.getProperty("user.dir");
			appendMessage("Destination directory: " + destDir);
			
			// Built with a backslash, so the name matches what loadCert reads only where backslash
			// is the path separator.
			File fDest = new File(destDir + "\\client.p12" );
			InputStream inStream = null;
	        OutputStream outStream = null;
	        byte[] buffer = new byte[512];
	        int length;

	        try {
	            inStream = new FileInputStream(selFile); //File to be copied
	            outStream = new FileOutputStream(fDest); //Destination file

	             // read returns -1 at end of file, so the loop copies 512-byte chunks until the
	             // input is drained.
	             while ((length = inStream.read(buffer)) > 0) {
	                 outStream.write(buffer, 0, length);
	             }

	             inStream.close();
	             outStream.close();
	        } catch (IOException e) {
				e.printStackTrace();
			}
	       	
	        // Runs even when the copy threw, so it may load a client.p12 left over from an earlier
	        // copy.
	        loadCert();
	    }
	}
	
	/**
	 * Passes the whole PKCS12 file and its fixed password to the static loadClientCertificate. A
	 * result of 0 counts as success and sets the green icon; any other value sets the red icon.
	 */
	private boolean loadCert() {
		final String sourceCert = "client.p12";
		final String sPassword = "password";
		File dest = new File(sourceCert);
		byte[] byteArray = null;

		try {
			byteArray = Files.readAllBytes(dest.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		appendMessage("loadClientCertificate - loading: " + dest.getAbsolutePath());
		long result = MTPPSCRA.loadClientCertificate("PKCS12", byteArray, sPassword);

		if (result == 0) {
			appendMessage("loadClientCertificate - SUCCESS");
			showSuccess();
			return true;
		}
		else {
			appendMessage("loadClientCertificate - FAILED");
			showFailure();
			return false;
		}
	}	
	
	/**
	 * Binds to this host's address on port 1026 and registers the frame, so connection events
	 * arrive in onConnected and somethingHappened. Any failure is only printed.
	 */
	private void StartServer() {
		try {
			String msg = "";
			String ip = InetAddress.getLocalHost().getHostAddress();
			String port = "1026";			
			serverSocket = new ServerSocket(ip, Integer.parseInt(port));
			serverSocket.addListener(this);
			msg = String.format("Listening on Host IP: %s, Host Port: %s", ip, port);
			appendMessage(msg);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	

	private void StopServer() {
		
		serverSocket.stop();
		
		// Removing through the iterator before calling Stop lets each entry leave serverList
		// during the loop without a ConcurrentModificationException.
		for (Iterator<MTPPSCRAServer> iter = serverList.iterator(); iter.hasNext();) {
			MTPPSCRAServer server = iter.next();
			String connectionName = server.connectionName;
			
			iter.remove();
			server.Stop();
			OnServerListUpdate();
			String msg = connectionName + ":" + "closed";
			appendMessage(msg);
		}
		
		btnOpen.setEnabled(true);
		btnRefresh.setEnabled(false);
		showSuccess();
	}
	
	/**
	 * Called from ServerClose when a single client drops. The entry leaves the list before Stop,
	 * so a repeat close finds nothing left to remove.
	 */
	private void RemoveServerInList(MTPPSCRAServer server) {
		String connectionName = server.connectionName;
		
		serverList.remove(server);
		server.Stop();
		String msg = connectionName + ":" + "closed";
		appendMessage(msg);
	}
	
	private void OnServerListUpdate() {
		int count = serverList.size();
		appendMessage("Client connection count = " + count);
	}
	 
	/**
	 * Synchronized on the frame, like ServerUpdate and ServerClose, so events from the server
	 * threads are handled one at a time. Connect and disconnect events use INFO and so reach only
	 * the log file, while LOG events also show in the selected tab.
	 */
	@Override
	public synchronized void somethingHappened(String msg, MyListenerEvents event) {
		if (event == MyListenerEvents.CLIENT_CONNECTED) {
			LogEntry(Level.INFO, msg);
		} else if (event == MyListenerEvents.CLIENT_DISCONNECTED) {
			LogEntry(Level.INFO, msg);
		} else if (event == MyListenerEvents.LOG) {
			appendMessage(msg);
		} else {
			LogEntry(Level.WARNING, "UNKNOWN EVENT: " + msg);
		}
	}
	
	@Override
	public void onConnected(String connectionName, String certName) {
		
		appendMessage("Incoming device : " + connectionName);
		appendMessage("Certificate Name : " + certName);
		
		try {
			Thread.sleep(3000);
		
			appendMessage("accepting device connection:  " + connectionName);
			
			MTPPSCRAServer server = new MTPPSCRAServer(ppscra);
			server.addListener(this);
			serverList.add(server);
			OnServerListUpdate();
			
			// Start runs only if Initialize succeeded. The second argument names the same
			// client.p12 that loadCertFile writes.
			if (!server.Initialize(connectionName + certName, "client.p12" ,"password") || !server.Start()) {
				LogEntry(Level.SEVERE, "failed to initialize server " + connectionName);
				serverList.remove(server);
				OnServerListUpdate();
				showFailure();
			}
			else {
				bTLSConnected = true;
				showSuccess();
				btnOpen.setEnabled(false);
				btnRefresh.setEnabled(false);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		printSeparator();
	}
	
	
	/* MTPPSCRA Listener */
	@Override
	public synchronized void ServerUpdate(MTPPSCRAServer server, String msg) {
		// Prefixes the message with the connection name, so output from several devices can be
		// told apart.
		msg = server.connectionName + ":" + msg;
		appendMessage(msg);
	}
	
	@Override
	public synchronized void ServerClose(MTPPSCRAServer server, String msg) {
		msg = server.connectionName + ":" + msg;
		appendMessage(msg);
		RemoveServerInList(server);
	}

	/**
	 * Every entry goes to LOGGER. INFO and CONFIG stop there, while FINE, WARNING, SEVERE and
	 * others also go to the selected tab's log. So appendMessage output appears in whichever tab
	 * is open when it is written, not in the tab of the operation.
	 */
	private void LogEntry(Level logLevel, String logEntry) {
       
		LOGGER.log(logLevel, logEntry);
	
		if (logLevel == Level.INFO || logLevel == Level.CONFIG) {
			return;
		}

		if (centerPanel != null) {
    		int selectedIndex = centerPanel.getSelectedIndex();
    		if (selectedIndex == 0)
    			logMSR(logEntry);
    		else if (selectedIndex == 1)
    			logPIN(logEntry);
    		else if (selectedIndex == 2)
    			logEMV(logEntry);
    		else if (selectedIndex == 3)
    			logOther(logEntry);
		}
	}
	
	/**
	 * Uses INFO, so debug text never reaches a tab, only the log file.
	 */
	private void DebugMsg(String msg) {
		if (DebugIsOn) {
			LogEntry(Level.INFO, msg);
		}
	}	
	
	/**
	 * The single path for user-visible output; FINE passes the INFO filter in LogEntry and is
	 * shown in a tab.
	 */
	public void appendMessage(String logEntry) {
		LogEntry(Level.FINE, logEntry);
	}
	
    /* Local print methods. */
    private void PrintMsg(String msg) {
    	// Exists so printData's report goes out through the same FINE path as any other message.
    	appendMessage(msg);
    }
 
  /**
   * Formats the status as one masked hex byte and the data as space-separated hex bytes. A null
   * array prints only the status, and any formatting error goes to the debug log.
   */
  private void PrintMsg(String prefix, byte[] data, int opStatus) {
    	try {
    		StringBuffer dataBuffer = new StringBuffer();
    		dataBuffer.append(prefix + ":\n");
    		dataBuffer.append(" opStatus= " + String.format("%02X\n", 0xff & opStatus));
    		int i = 0;
    		if (data != null) {
    			dataBuffer.append(" Data:");
	    		for (i = 0; data != null && i < data.length; i++) {
	    			dataBuffer.append(String.format("%02X ", data[i]));
	    		}
    		}

    		appendMessage(dataBuffer.toString());
    	} catch (Exception exc) {
    		DebugMsg(exc.getLocalizedMessage());
    	}
    }
        
    /**
     * Gathers every swipe field from ppscra in the order the long printData expects. getPAN fills
     * both the maskedPan and PAN slots, and an exception from any getter reaches the caller.
     */
    boolean printData() throws Exception{
    	return printData(" : ",
    			new String(ppscra.getSDKVersion()),
    			new String(ppscra.getEncodeType()),    			
    			new String(ppscra.getTrack1DecodeStatus()),
    			new String(ppscra.getTrack2DecodeStatus()),
    			new String(ppscra.getTrack3DecodeStatus()),
    			new String(ppscra.getTrack1()),
    			new String(ppscra.getTrack2()),
    			new String(ppscra.getTrack3()),
    			new String(ppscra.getTrack1Masked()),
    			new String(ppscra.getTrack2Masked()),
    			new String(ppscra.getTrack3Masked()),
    			new String(ppscra.getMaskedTracks()),
    			new String(ppscra.getPAN()),
    			new String(ppscra.getMagnePrint()),
    			new String(ppscra.getMagnePrintStatus()),
    			new String(ppscra.getKSN()),
    			new String(ppscra.getDeviceSerial()),
    			new String(ppscra.getPAN()),
    			new String(ppscra.getExpDate()),
    			new String(ppscra.getLastName()),
    			new String(ppscra.getMiddleName()),
    			new String(ppscra.getFirstName())
    			);
        	
	}
	    
     /**
     * Parsing prompt for LogEntry
     *
     * @param separator
     * @param SDKVersion
     * @param EncodeType
     * @param Track1DecodeStatus
     * @param Track2DecodeStatus
     * @param Track3DecodeStatus
     * @param Track1
     * @param Track2
     * @param Track3
     * @param track1Masked 
     * @param track2Masked 
     * @param track3Masked 
     * @param maskedTracks 
	 * @param maskedPan 
     * @param MagnePrint 
     * @param MagnePrintStatus 
     * @param KSN 
     * @param DeviceSerial
     * 
     * @param PAN 
     * @param ExpDate 
     * @param LastName 
     * @param MiddleName 
     * @param FirstName 
     * @return
     */		
    public boolean printData(String separator,
    				String SDKVersion, String EncodeType,
    				String Track1DecodeStatus, String Track2DecodeStatus, String Track3DecodeStatus,
    				String Track1, String Track2, String Track3,
    				String track1Masked, String track2Masked, String track3Masked, 
    				String maskedTracks, String maskedPan, String MagnePrint, String MagnePrintStatus, String KSN, 
    				String DeviceSerial,
    				String PAN, String ExpDate, String LastName, String MiddleName, String FirstName){

        // Writes every field into one report, clears the SDK's card buffer and then logs the
        // report; the buffer is cleared after all values were already read.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.println("#####  Data parsed from card  #####");
        out.println("  sdk version   = [" + SDKVersion + "]");
        out.println("  encode type    = [" + EncodeType + "]");
        out.println("  track1 dcd sts    = [" + Track1DecodeStatus + "]");
        out.println("  track2 dcd sts    = [" + Track2DecodeStatus + "]");
        out.println("  track3 dcd sts    = [" + Track3DecodeStatus + "]");        
        out.println("  track1 data    = [" + Track1 + "]");
        out.println("  track2 data    = [" + Track2 + "]");
        out.println("  track3 data    = [" + Track3 + "]");
        out.println("  masked track1 data    = [" + track1Masked + "]");
        out.println("  masked track2 data    = [" + track2Masked + "]");
        out.println("  masked track3 data    = [" + track3Masked + "]");
        out.println("  masked track data    = [" + maskedTracks + "]");
        out.println("  masked pan    = [" + maskedPan + "]");
        out.println("  mp data    = [" + MagnePrint + "]");
        out.println("  mp status    = [" + MagnePrintStatus + "]");
        out.println("  ksn    = [" + KSN + "]");
        out.println("  device serial    = [" + DeviceSerial + "]");
        out.println("  pan   = [" + PAN + "]");
        out.println("  exp date   = [" + ExpDate + "]");
        out.println("  last name   = [" + LastName + "]");
        out.println("  suffix name   = [" + MiddleName + "]");
        out.println("  first name   = [" + FirstName + "]");
         
        ppscra.clearBuffer();

        PrintMsg(sw.toString());
                
        // The track decode statuses decide the result. "0","0","1" and "0","0","0" count as
        // success; "1","1","1", or any track at "2", counts as failure. Every other combination
        // falls through to success, so "1","0","0" returns true.
        if (Track1DecodeStatus.equals("0") && Track2DecodeStatus.equals("0") && Track3DecodeStatus.equals("1")) {
        	showSuccess();
        }
        else if (Track1DecodeStatus.equals("0") && Track2DecodeStatus.equals("0") && Track3DecodeStatus.equals("0")){
        	showSuccess();
        }
        else if (Track1DecodeStatus.equals("1") && Track2DecodeStatus.equals("1") && Track3DecodeStatus.equals("1")) {
        	showFailure();	
                return false;
        }
        else if (Track1DecodeStatus.equals("2") || Track2DecodeStatus.equals("2") || Track3DecodeStatus.equals("2")) {
        	showFailure();
                return false;
        }

        showSuccess();
        return true;
    }
    
	/**
	 * Only writes the received data to the debug log; nothing is shown in a tab apart from the
	 * separator.
	 */
	public void onDataReceived(String data){
		DebugMsg("onDataReceived");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		try {
			// Data:value
			out.println("Data:" + data);
			DebugMsg(sw.toString());
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		printSeparator();
	}

	/**
	 * Reports completion of the message sent by displayMessage, using the current status code to
	 * choose the icon.
	 */
	public void onDisplayRequestComplete(int idsDisplayRequestState) {
		DebugMsg("onDisplayRequestComplete");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		try {
			long nStatus = ppscra.getStatusCode();
			out.println("onDisplayRequestComplete:" + idsDisplayRequestState  + ", opStatus=" + nStatus);
			appendMessage(sw.toString());
			if (nStatus == 0) {
				showSuccess();
			}
			else {
				showFailure();
	        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		printSeparator();
	}
		
	/**
	 * The PIN result arrives as one comma-separated string. When it has at least three parts, they
	 * are logged in turn as KSN, EPB and status; with fewer parts, only the raw string is shown.
	 */
	public void onPINRequestComplete(String EPB){
		DebugMsg("onPINRequestComplete");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		try {			
			long nStatus = ppscra.getStatusCode();
			out.println("onPINRequestComplete:" + EPB + ", opStatus=" + nStatus);
			appendMessage(sw.toString());
			String epbInfo[] = EPB.split(",");
			if (epbInfo.length >= 3) {
				appendMessage("KSN = " + epbInfo[0]);
				appendMessage("EPB = " + epbInfo[1]);
				appendMessage("Status = " + epbInfo[2]);				
			}
			if (nStatus == 0) {
				showSuccess();
			}
			else {
				showFailure();
	        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		printSeparator();
	}

	/**
	 * Logs the swipe result and the parsed track report. Success needs both status 0 and a good
	 * decode from printData. Status 0x02 is treated as a timeout, and since OpStatusDict maps "02"
	 * to Timeout, the icon becomes the timeout image.
	 */
	public void onCardRequestComplete(String cardData){
		DebugMsg("onCardRequestComplete");
		try {
			StringBuffer dataBuffer = new StringBuffer();
			long nStatus = ppscra.getStatusCode();
			dataBuffer.append(String.format("opStatus= %02x", nStatus));
			appendMessage(dataBuffer.toString());
			boolean bTrackDecodeStatus = printData();
			if (nStatus == 0 && true == bTrackDecodeStatus) {
				showSuccess();
			}
			else if (nStatus == 0x02) {	// timeout
				showOpStatusMsg(String.format("%02X", nStatus & 0xff));
			}
			else {
				showFailure();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		printSeparator();
	}
	
	/**
	 * Logged at SEVERE, so the error always reaches both the file and the selected tab.
	 */
	public void onError(int error){
		DebugMsg("onError");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		try {
			long nStatus = ppscra.getStatusCode();
	    	out.println("onError=" + error);	
			out.println("opStatus=" + nStatus);
			LogEntry(Level.SEVERE, sw.toString());
			if (nStatus == 0) {
				showSuccess();
			}
			else {
				showFailure();
	        	showOpStatusMsg(String.format("%02X", nStatus & 0xff));
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		printSeparator();
	}

	/**
	 * State 0 means disconnected: the session is ended if the device still reports a connection,
	 * then the device is closed. State 1 logs the native SDK version, and any other value is
	 * treated as an error.
	 */
	public void onDeviceConnectionStateChanged(int state){
		DebugMsg("onDeviceConnectionStateChanged");
		try {
	        if (state == 0) {
	            DebugMsg("Device State:Not Connected");  
	            if (ppscra.isDeviceConnected()) {
	            	ppscra.endSession((byte)0x00);
	            }
	            ppscra.closeDevice();
	            showFailure();
	        }
	        else if (state == 1) {
	            String debugMsg = "Device State: Connected. Native SDK Version:" + ppscra.getNativeSDKVersion(); 
	            DebugMsg(debugMsg);  
	            appendMessage(debugMsg);
	            showSuccess();
	        }
        	else {
        		DebugMsg("Device State:Error");
        		showFailure();
        	}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		printSeparator();
    }
	
	public void onDeviceStateUpdated(SyviViaPPUSCRAEvent.DEV_STATE_STAT deviceState) {
		DebugMsg("onDeviceStateUpdated");
		// Only the debug log receives the state, so it never shows in a tab.
		DebugMsg(String.format("get Device State %s %02x \n",deviceState.DevState,deviceState.SessState));
	}

	public void onUserDataEntry(SyviViaPPUSCRAEvent.USER_ENTRY_DATA userEntryData) {
		DebugMsg("onUserDataEntry");
		// Both byte fields are turned into strings with the platform charset before logging.
		PrintMsg(String.format("receive user entry data (MSRKsn = %s, EDB = %s, opStatus = %d)\n", new String(userEntryData.MSRKsn), new String(userEntryData.EDB), userEntryData.opStatus));  
		if (userEntryData.opStatus == 0) {
			showSuccess();
		}
		else {
			showFailure();
        	showOpStatusMsg(String.format("%02X", userEntryData.opStatus & 0xff));
		}
		printSeparator();
	}

	public void onKeyInput(short keyCode, byte keyAttribute) {
		DebugMsg("onKeyInput");
		showSuccess();	
	}

	/**
	 * The status is passed through PrintMsg as an int and masked to one byte there.
	 */
	public void onSignatureArrived(short opStatus, byte[] data){
		DebugMsg("onSignatureArrived");
		PrintMsg("onSignatureArrived:", data, opStatus);
		if (opStatus == 0) {
			showSuccess();
		}
		else {
			showFailure();	
        	showOpStatusMsg(String.format("%02X", opStatus & 0xff));
		}
		printSeparator();	
	}
	
	/**
	 * Called with the online-request data of an EMV transaction. On status 0 with more than two
	 * bytes, it parses the TLV data after a two-byte length prefix, builds an F9 container holding
	 * DFDF54, DFDF55, DFDF25 and a fixed FA entry, then sends it with sendAcquirerResponse.
	 */
	public void onEMVDataComplete(short opStatus, byte[] data){
		DebugMsg("onEMVDataComplete");
		PrintMsg("##### ARQC: onEMVDataComplete", data, opStatus);
		
		if (opStatus == 0 && data.length > 2) {
			bARQC_Received = true;			
			byte[] b = new byte[2];
			b[0] = data[0];
			b[1] = data[1];
			
			// BigInteger treats the two bytes as a signed big-endian number; for example, 0x01
			// 0x2C reads as 300. The value is only logged and does not limit the parse.
			BigInteger dataLength = new BigInteger(b);
			appendMessage("Data length: " + dataLength.intValue());
			
			// Parse ARQC TLV EMV DATA
			List<HashMap<String, Object>> TLVDataList = util.parseTLVData(Arrays.copyOfRange(data, 2, data.length), false, "");
		    for (HashMap<String, Object> map: TLVDataList) {
		    	String tag = "";
		    	String len = "";
		    	String value = "";
		    	// Each map holds one TLV item. Reading the tag, len and value keys inside the loop
		    	// gives the same result on every pass.
		    	for(Map.Entry<String,Object> entry: map.entrySet()){
		    		tag = (String) map.get("tag");
		    		len = (String) map.get("len");
		    		value = (String) map.get("value");
		    	}	    
		    	
		    	appendMessage("[" + tag + "] [" + len + "] " +value);
		    }			
		    
		    // Copies these three tag values from the device data into the response; util decides
		    // what happens when a tag is absent.
		    String DFDF54 = util.makeTLV("DFDF54", util.getTagValue(TLVDataList, "DFDF54"));
		    String DFDF55 = util.makeTLV("DFDF55", util.getTagValue(TLVDataList, "DFDF55"));
		    String DFDF25 = util.makeTLV("DFDF25", util.getTagValue(TLVDataList, "DFDF25"));
			String FA = util.makeTLV("FA", "70048A023030");
			String F9 = util.makeTLV("F9", DFDF54 + DFDF55 + DFDF25 + FA);
			
			// Builds a four-hex-digit byte count of F9. For example, a 60-character F9 is 30
			// bytes, so "0000" + "1e" is cut to "001e" and prefixed to F9.
			String sLen = "0000" + Integer.toHexString(F9.length()/2);
			String cmdF1ToSend = sLen.substring(sLen.length() - 4, sLen.length());
			cmdF1ToSend += F9;
			
			// Apply padding			
			int padLength = cmdF1ToSend.length() % 16;
			if (padLength > 0) {
				padLength = 16 - padLength;
			}
			padLength += 8;	// add 8 extra padding characters
			// A new char array is filled with '\0', so replacing it gives a string of padLength
			// '0' characters.
			String padding = new String(new char[padLength]).replace("\0", "0"); 
			cmdF1ToSend += padding;
			
			byte[] cmdF1 = util.getByteArrayFromHexString(cmdF1ToSend);
			long lReturnCode = ppscra.sendAcquirerResponse(cmdF1, cmdF1.length);
			DebugMsg("sendAcquirerResponse retCode:" + lReturnCode); 			
		}
		
		if (opStatus == 0) {
			showSuccess();
		}			
		else {
			showFailure();	
        	showOpStatusMsg(String.format("%02X", opStatus & 0xff));
		}
		
		printSeparator();
	}

	public void onPowerUpICC(short opStatus, byte[] data){
		DebugMsg("onPowerUpICC");        
	}

	public void onAPDUArrived(short opStatus, byte[] data) {
		DebugMsg("onAPDUArrived");
	}

	public void onGetCAPublicKey(short opStatus, byte[] data) {
		DebugMsg("onGetCAPublicKey");
	}

	public void onEMVTagsComplete(short opStatus, byte[] data) {
		DebugMsg("onEMVTagsComplete");
	}
	
	/**
	 * Maps the cardholder state to a text by index. For example, 5 prints "Wait for signature
	 * capture", while 15 or higher is past the 15-entry table and prints as a number.
	 */
	public void onCardHolderStateChanged(int type) {
		DebugMsg("onCardHolderStateChanged");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		final String cardHolderStrs[] = {"INVALID STATE",
				"Waiting for amount confirmation selection", // 1
				"Amount Confirmed selected",
				"Wait For multi-payment application selection",
				"Application selected",
				"Wait for signature capture", //5
				"Signature captured",
				"Waiting for language selection",
				"Language selected",
				"Wait For credit/debit selection",
				"Credit/Debit selected", //10
				"Wait for PIN entry for ICC",
				"PIN entered for ICC",
				"Waiting for PIN entry for MSR",
				"PIN entered for MSR"
		};

		out.print("onCardHolderStateChanged=");
		if (type >= cardHolderStrs.length) { 
			out.print(type);
		}
		else {
			out.print(cardHolderStrs[type]);
		}
		DebugMsg(sw.toString());
	}

	
	/**
	 * Ends an EMV transaction. It dumps the raw bytes, parses the TLV data after the first two
	 * bytes, ends the session with result 1, and sets the icon from the status. Only when no ARQC
	 * was answered does it also require DFDF1A to be "00".
	 */
	public void onEMVTransactionComplete(short status, byte[] data) {
		DebugMsg("onEMVTransactionComplete");
		appendMessage("##### Batch: onEMVTransactionComplete:");
		
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		out.printf("TRANSACTION COMPLETED (%02x)  DATA LEN (%04x) data \n", status, data.length);
		for (int i=0; i < data.length; i++) {
		    out.print(String.format("%02X ", data[i]));
		}

		String cardEncodeType = ppscra.getEncodeType();
		out.printf("\r\nCard Encode Type:%s", cardEncodeType);		
		appendMessage(sw.toString());
		
		// Stays "00" when the batch has no DFDF1A tag, so only the status argument then decides
		// the outcome.
		String strTransStatus = "00";

		// Parse batch TLV EMV DATA
		List<HashMap<String, Object>> TLVDataList = util.parseTLVData(Arrays.copyOfRange(data, 2, data.length), false, "");
	    for (HashMap<String, Object> map: TLVDataList) {
	    	String tag = "";
	    	String len = "";
	    	String value = "";
	    	
	    	for(Map.Entry<String,Object> entry: map.entrySet()){
	    		tag = (String) map.get("tag");
	    		len = (String) map.get("len");
	    		value = (String) map.get("value");
	    	}
	    
	    	if (tag.equals("DFDF1A")) {
	    		strTransStatus = value;
	    	}
	    	
	    	appendMessage("[" + tag + "] [" + len + "] " + value);
	    }		
	    	    
	    //End Session
	    byte bEndTransResult = 1;
	    // Unlike the requests, which send 0x00, this ends the session with 1 as the transaction
	    // result.
	    ppscra.endSession(bEndTransResult);
	    
		if (status == 0) {
			showSuccess();
		}
		else {
			showFailure();
		}	    
	    
	    // When an ARQC was answered, the DFDF1A check is skipped and the flag is reset, so the
	    // next transaction starts clear.
	    if (bARQC_Received == false) {
		    if (status == 0 && strTransStatus.equals("00")) {
		    	showSuccess();
		    }
		    else {
		    	showFailure();
		    	appendMessage("##### Transaction Status = " + TransStatusDict.get(strTransStatus));
		    }
	    }
	    else {
	    	bARQC_Received = false;
	    }

    	// The transaction is over, so Bypass and Cancel are disabled until requestSmartCard
    	// enables them again.
    	btnBypassPin.setEnabled(false);    	
    	btnCancel.setEnabled(false);
		printSeparator();
	}
	
	public void onDataReady(byte[] data) {
		DebugMsg("onDataReady");		
	}

	public void onClearTextUserDataEntry(SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA clearTextUserDataEntry) {
		DebugMsg("onClearTextUserDataEntry");		
	}

	public void onPayPassKernelMessage(byte[] payPassKernelMessage) {
		DebugMsg("onPayPassKernelMessage");	
	}

	public void onProgressUpdate(int sentBytes, int ProgressCount, double sending) {
		DebugMsg("onProgressUpdate");	
	}

	/**
	 * The load state is only written to the debug log.
	 */
	public void onLibLoaded(int state) {
		DebugMsg("onLibLoaded state = " + state);
		
	}

	public void onDeviceMessageTipOrCashback(int messageID, int index, byte[] amount, byte[] fees, byte[] subtotal, byte[] option, int tipAmountPressed) {
		DebugMsg("onDeviceMessageTipOrCashback");
		
	}
	
	public void onDeviceMessageSelectedMenuItem(int messageID, int itemNumber, int quantity, int itemAmount) {
		DebugMsg("onDeviceMessageSelectedMenuItem");
		
	}

	public void onDeviceMessageSessionStarted(int typeOfSession, byte[] ddiTimeoutCommand) {
		DebugMsg("onDeviceMessageSessionStarted");
		
	}

}
