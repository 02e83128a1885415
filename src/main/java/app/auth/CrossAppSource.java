/*
 * Value object for an app that can take part in cross-app login: its package, the activity class
 * to open and a label to show. Equality and hashing cover all three fields, so two entries match
 * only when package, class and label are all identical.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

/**
 * 可用于跨应用登录的来源应用: 包名、Activity 类名与显示名.
 */
public final class CrossAppSource {
    public final String packageName;
    public final String className;
    public final String displayName;

    public CrossAppSource(String packageName, String className, String displayName) {
        this.packageName = packageName;
        this.className = className;
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CrossAppSource)) {
            return false;
        }
        CrossAppSource other = (CrossAppSource) obj;
        if (!Intrinsics.areEqual(this.packageName, other.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.className, other.className)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, other.displayName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination. hashCode dereferences each field, so a null
        // field throws here, while equals compares nulls without error.
        int result = this.packageName.hashCode() * 31;
        int withClass = (this.className.hashCode() + result) * 31;
        return withClass + this.displayName.hashCode();
    }

    @Override
    public String toString() {
        return "CrossAppSource(packageName=" + this.packageName + ", className=" + this.className + ", displayName=" + this.displayName + ')';
    }
}
