/*
 * Holds one application's name, company, image, package, version and download URLs. It also has
 * installed and require_update flags, both false until set, and an SDK range. toString prints
 * every field for logging.
 */
package cz.jalrato.fikupdater;

public class ApplicationModel {
    public String apk_url;
    public String apk_url_beta;
    public String company;
    public String image;
    public boolean installed = false;
    public String name;
    public String package_name;
    public boolean require_update = false;
    public int version_code;
    public String version_name;
    /**
     * A wide default range from 0 to 999, used when no SDK limits are assigned.
     */
    int max_sdk = 999;
    int min_sdk = 0;

    public String toString() {
        return "ApplicationModel{name='" + this.name + "', apk_url='" + this.apk_url + "', company='" + this.company + "', image='" + this.image + "', installed=" + this.installed + ", package_name='" + this.package_name + "', require_update=" + this.require_update + ", version_code=" + this.version_code + ", version_name='" + this.version_name + "', apk_url_beta='" + this.apk_url_beta + "', max_sdk=" + this.max_sdk + ", min_sdk=" + this.min_sdk + '}';
    }
}
