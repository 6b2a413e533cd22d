/*
 * Wraps an MTPPSCRA device handle and reports each step as text to registered listeners through
 * ServerUpdate. Initialize stores the connection name as the binding address and loads a PKCS12
 * client certificate from client.p12. Start passes that binding address to openDevice, so
 * Initialize must run first, since it is the only place the address is set. Initialize and Start
 * return true only when the library status is 0. Stop closes the device only if it is open. The
 * active flag changes only through SetActive.
 */
package com.syvivia.sample;

import com.syvivia.windows.ppscra.MTPPSCRA;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class MTPPSCRAServer {
    protected MTPPSCRA m_MTSCRA;
    public String connectionName;
    protected String BindingAddress;
    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private List<MyListener> listeners = new ArrayList<>();


    private boolean bActive;

    public MTPPSCRAServer(MTPPSCRA mtscra)
    {
        this.m_MTSCRA = mtscra;
        bActive = false;
    }

    protected void Update(String message)
    {
        for (MyListener listener: listeners)
            listener.ServerUpdate(this, message);
    }

    protected void Exit(String message)
    {
        for (MyListener listener: listeners)
            listener.ServerClose(this, message);
    }

    public boolean IsActive() {
        return bActive;
    }

    public void SetActive(boolean active)
    {
        this.bActive = active;
    }

    public boolean Start ()
    {
        Update("openDevice: " + BindingAddress);
        long status = this.m_MTSCRA.openDevice(BindingAddress);
        // %02x prints the status in hex with at least two digits; for example, status 5 prints
        // "Status = 05 - Failed!".
        Update(String.format("Status = %02x - %s", status, (status!=0)?"Failed!":"Success!"));
        return status == 0;
    }

    public boolean Stop()
    {
        if (m_MTSCRA.isDeviceOpened())
        {
            Update("closeDevice...");
            m_MTSCRA.closeDevice();
        }
        return false;
    }

    public boolean Initialize(String cn, String dpg, String mtpp) {
        try {
            this.connectionName = cn;
            Update("Initializing");
            this.BindingAddress = cn;

            // An empty dpg returns false before the certificate is loaded, but cn has already been
            // stored. A null dpg throws here and is caught below, which also gives false.
            if (dpg.length() <= 0)
                return false;

            // The relative path resolves against the process working directory; a missing file
            // throws and ends in the catch below with false.
            Path path = new File("client.p12").toPath();
            byte[] clientCertBytes = Files.readAllBytes(path);
            String certPassword = "password";
            Update("loadClientCertificate - loading");
            // loadClientCertificate is static, so the certificate load does not go through
            // m_MTSCRA.
            long status = MTPPSCRA.loadClientCertificate("PKCS12", clientCertBytes, certPassword);
            if (status == 0) {
                Update("loadClientCertificate - success");
                return true;
            }
            Update("loadClientCertificate - failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void addListener(MyListener listener) {
        this.listeners.add(listener);
    }
}
