/*
 * Value object that pairs a non-null tag with an optional Bundle, used as the payload of
 * navigation events; equality and hashing take both fields into account.
 */
package com.alveto.lockdown.model;

import android.os.Bundle;

import java.util.Objects;

public final class AppBundle {

    private String tag;
    private Bundle bundle;
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AppBundle)) {
            return false;
        } else {
            AppBundle that = (AppBundle)other;

            if (!Objects.equals(this.tag, that.tag)) {
                return false;
            }
            // Bundle does not override equals, so two AppBundles with equal contents but distinct
            // Bundle objects compare unequal.
            if (!Objects.equals(this.bundle, that.bundle)) {
                return false;
            }
        }
        return true;
    }
    @Override
    public int hashCode() {
        // The constructor rejects a null tag, so this call cannot fail; a null bundle adds 0, so a
        // tag hash of 7 with no bundle gives 7 * 31 + 0 = 217.
        int tagHash = this.tag.hashCode();
        Bundle bundle = this.bundle;
        int bundleHash = 0;

        if (bundle != null) {
            bundleHash = bundle.hashCode();
        }
        return tagHash * 31 + bundleHash;
    }
    @Override
    public String toString() {
        return "AppBundle(tag=" + this.tag + ", bundle=" + this.bundle + ')';
    }
    public AppBundle(String tag, Bundle bundle) {
        this.tag = Objects.requireNonNull(tag, "tag");
        this.bundle = bundle;
    }
    public final Bundle getBundle() {
        return this.bundle;
    }
    public final String getTag() {
        return this.tag;
    }
}
