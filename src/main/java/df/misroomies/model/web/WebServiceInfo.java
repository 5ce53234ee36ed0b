/*
 * Pairs a web service name with a flag telling whether it is requested with GET.
 */
package df.misroomies.model.web;

public class WebServiceInfo {
    private String service;
    private boolean get;

    /**
     * The flag defaults to false when only the service name is given.
     */
    public WebServiceInfo(String service) {
        this.service = service;
        this.get = false;
    }

    public WebServiceInfo(String service, boolean get) {
        this.service = service;
        this.get = get;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public boolean isGet() {
        return get;
    }

    public void setGet(boolean get) {
        this.get = get;
    }
}
