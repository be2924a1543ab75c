/*
 * Holds a server's Gson-exposed type code, ID and name; isComplete requires all three, and getId
 * returns -1 when the ID is absent.
 */
package nl.elletec.routeradar.net.auth;

import com.google.gson.annotations.Expose;

public class ServerInfo {
    @Expose
    private Integer typeCode;
    @Expose
    private Integer id;
    @Expose
    private String name;

    public int getId() {
        return id != null ? id : -1;
    }

    public boolean isComplete() {
        return typeCode != null && id != null && name != null;
    }
}
