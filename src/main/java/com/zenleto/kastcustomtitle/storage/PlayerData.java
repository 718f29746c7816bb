/*
 * Mutable per-player record that both storage backends fill on load and read field by field on
 * save.
 */
package com.zenleto.kastcustomtitle.storage;

import java.util.ArrayList;
import java.util.List;

public final class PlayerData {
    public boolean created;
    public boolean pendingInput;
    public int creationCredits;
    public String active;
    public List<String> titles = new ArrayList<>();
}
