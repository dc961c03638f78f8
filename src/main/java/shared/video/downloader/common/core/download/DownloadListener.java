package shared.video.downloader.common.core.download;

/** Whoever follows the downloads of DownService. */
public interface DownloadListener {
}
