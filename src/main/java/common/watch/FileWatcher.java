package common.watch;

/**
 * Told when a file registered with the {@link FileWatcherService} is created or changed.
 */
public interface FileWatcher {

    void fileUpdated(String fileName);
}
