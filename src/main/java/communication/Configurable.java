package communication;

/**
 * Rozhrani pro konfiguracni data
 */
public interface Configurable {

    ConfigModel getConfiguration ();

    void setConfiguration (ConfigModel configModel);

    /**
     * Addresses are bytes, matching the Byte keys of the module and timer maps.
     */
    byte getAddress ();

}
