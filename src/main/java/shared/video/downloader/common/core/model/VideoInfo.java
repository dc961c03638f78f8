/*
 * A plain mutable record passed between the browser, the service and the Downloads screen; being
 * Serializable lets it travel inside an Intent.
 */
package shared.video.downloader.common.core.model;

import java.io.Serializable;

/** A download: the file's name and extension, its size in bytes as decimal digits, and its address. */
public class VideoInfo implements Serializable {
    public String name, extension, size, url;
    public boolean downloading;
    public int progress;
    /**
     * Null until the first progress report, which the Downloads row shows as wait....
     */
    public String progressText;

    public VideoInfo() {
    }

    /**
     * A field-by-field copy; every field is a String or a primitive, so the copy shares no mutable
     * state with the original.
     */
    public VideoInfo(VideoInfo other) {
        name = other.name;
        extension = other.extension;
        size = other.size;
        url = other.url;
        downloading = other.downloading;
        progress = other.progress;
        progressText = other.progressText;
    }
}
