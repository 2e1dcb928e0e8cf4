/*
 * Value holder for an update's code, name and path; equality, hashing and text form each use all
 * three fields.
 */
package app.browser;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final int code;
    public final String name;
    public final String path;

    public UpdateInfo(int code, String name, String path) {
        this.code = code;
        this.name = name;
        this.path = path;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo other = (UpdateInfo) o;
        return this.code == other.code && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.path, other.path);
    }

    @Override
    public final int hashCode() {
        // Computes ((code * 31) + name hash) * 31 + path hash, so equal objects get equal hashes;
        // name and path are dereferenced and must be non-null here.
        return this.path.hashCode() + ((this.name.hashCode() + (Integer.hashCode(this.code) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The text starts with "Update(", for example Update(code=3, name=..., path=...).
        return "Update(code=" + this.code + ", name=" + this.name + ", path=" + this.path + ")";
    }
}
