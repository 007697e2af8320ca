/*
 * Stand-in for net.rdrei.android.dirchooser.DirectoryChooserConfig, written for this project from
 * its callers: what DirectoryChooserActivity shows and allows, passed to it as a Parcelable.
 */
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {
    String activityTitle;
    String newDirectoryName;
    String initialDirectory;
    boolean allowCreateDirectory;
    boolean allowReadOnlyDirectory;
    boolean allowNewDirectoryNameModification;
    boolean allowNavigatingUpBeyondInitialDirectory;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final DirectoryChooserConfig config = new DirectoryChooserConfig();

        public Builder activityTitle(String title) {
            config.activityTitle = title;
            return this;
        }

        public Builder newDirectoryName(String name) {
            config.newDirectoryName = name;
            return this;
        }

        public Builder initialDirectory(String directory) {
            config.initialDirectory = directory;
            return this;
        }

        public Builder allowCreateDirectory(boolean allow) {
            config.allowCreateDirectory = allow;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            config.allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            config.allowNewDirectoryNameModification = allow;
            return this;
        }

        public Builder allowNavigatingUpBeyondInitialDirectory(boolean allow) {
            config.allowNavigatingUpBeyondInitialDirectory = allow;
            return this;
        }

        /**
         * This stub's build() returns the builder's own instance and checks nothing, so setters
         * called after build() still change that config, and unset strings stay null. The
         * library's generated builder instead returns a separate immutable value and rejects unset
         * required properties.
         */
        public DirectoryChooserConfig build() {
            return config;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(activityTitle);
        out.writeString(newDirectoryName);
        out.writeString(initialDirectory);
        out.writeBooleanArray(new boolean[] {allowCreateDirectory, allowReadOnlyDirectory,
                allowNewDirectoryNameModification, allowNavigatingUpBeyondInitialDirectory});
    }

    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            DirectoryChooserConfig config = new DirectoryChooserConfig();
            config.activityTitle = in.readString();
            config.newDirectoryName = in.readString();
            config.initialDirectory = in.readString();
            boolean[] flags = new boolean[4];
            in.readBooleanArray(flags);
            config.allowCreateDirectory = flags[0];
            config.allowReadOnlyDirectory = flags[1];
            config.allowNewDirectoryNameModification = flags[2];
            config.allowNavigatingUpBeyondInitialDirectory = flags[3];
            return config;
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
