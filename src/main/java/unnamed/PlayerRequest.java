/*
 * Mutable bundle of everything the player screen needs, filled by the caller before
 * PlayerRequests.open hands it over.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * What a caller hands the player. The channel lists run in parallel with uris; dubChannels,
 * dubTypes and dubUris (the dubs' stream URIs) run in parallel with each other.
 */
public final class PlayerRequest {

    public ArrayList uris = new ArrayList();
    public ArrayList names = new ArrayList();
    public boolean[] playable = new boolean[0];
    public ArrayList descriptions = new ArrayList();
    /**
     * The starting channel; it is also sent as the "index" extra when the player is started.
     */
    public int index;
    public ArrayList dubChannels = new ArrayList();
    public ArrayList dubTypes = new ArrayList();
    public ArrayList dubUris = new ArrayList();
    public List groupKeys = new ArrayList();
    public List groupLabels = new ArrayList();
    public String title = "";
    public String subtitle = "";
    public boolean pauseAtEnd;
    public boolean openMenu;
}
