package com.ixsadex.apollo.common.models;

/**
 * The payload of a service instance registered for discovery: the version of the service's REST API and the path
 * under the instance's address and port at which its resources are served. Written and read by Curator's own
 * JSON serializer, hence a plain bean.
 */
public class ResourceDescriptor {

    private String version;
    private String path;

    public ResourceDescriptor() {
    }

    public ResourceDescriptor(String version, String path) {
        this.version = version;
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // ServiceInstance.equals compares payloads: StickyStrategy finds its instance again by it
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceDescriptor)) return false;

        ResourceDescriptor that = (ResourceDescriptor) o;

        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = version != null ? version.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ResourceDescriptor{version='" + version + "', path='" + path + "'}";
    }
}
