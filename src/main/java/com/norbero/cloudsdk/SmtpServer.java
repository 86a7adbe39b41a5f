package com.norbero.cloudsdk;

/**
 * Class representing SMTP server used by VTO.
 */
public class SmtpServer extends EventServer {
    /**
     * The index is stored as given, with no range check, and is returned by getIndex.
     */
    private int index;
    private String name, server, username, password, mailAddress;
    private int port;
    private boolean tls;

    /**
     * Constructor for SMTP servers.
     *
     * @param device device for events
     * @param index server index
     * @param name server name
     * @param server SMTP server name
     * @param port SMTP server port
     * @param username user name for auth
     * @param password password for auth
     * @param mailAddress destination email
     * @param tls if true protect communication with TLS
     */
    public SmtpServer(Camera device, int index, String name, String server, int port, String username,
                      String password, String mailAddress, boolean tls) {
        // ServerType.SMTP marks this event server as a mail server for the EventServer base.
        super(device, ServerType.SMTP);
        this.index = index;
        this.name = name;
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.mailAddress = mailAddress;
        this.tls = tls;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * For SMTP, the extra info shown by the base type is the destination mail address.
     */
    @Override
    public String getExtraInfo() {
        return mailAddress;
    }

    public String getServer() {
        return server;
    }

    public int getServerPort() {
        return port;
    }
    public String getUsername() {
        return username;
    }
    public String getPassword() {
        return password;
    }
    public String getMailAddress() {
        return mailAddress;
    }
    public boolean isTls() {
        return tls;
    }
}
