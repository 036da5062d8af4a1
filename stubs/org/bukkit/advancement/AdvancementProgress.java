// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.advancement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** One player's awarded criteria of one advancement. */
public class AdvancementProgress {
    private final Set<String> awarded = new LinkedHashSet<>();

    /**
     * Any name is accepted here; Bukkit accepts only the advancement's own criteria.
     */
    public boolean awardCriteria(String criterion) {
        return awarded.add(criterion);
    }

    public boolean revokeCriteria(String criterion) {
        return awarded.remove(criterion);
    }

    public Collection<String> getAwardedCriteria() {
        return new ArrayList<>(awarded);
    }
}
