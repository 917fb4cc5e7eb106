package ValviTec;

class ConnectionSettings
{
    String userName;
    String password;
    String domain;
    String serverUrl;
    String organizationName;
    
    ConnectionSettings() {
        this.userName = "";
        this.password = "";
        this.domain = "";
        this.serverUrl = "";
        this.organizationName = "";
    }
}
