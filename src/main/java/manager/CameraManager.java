package manager;

/** What ManagerFactory hands out. */
public interface CameraManager {
}
