package unnamed;

import javax.bluetooth.ServiceRecord;

/**
 * Told when the searched device offers the game's service.
 */
public interface ServiceRecordListener {

    void onServiceFound(ServiceRecord serviceRecord);
}
