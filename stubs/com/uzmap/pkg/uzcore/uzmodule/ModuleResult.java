// Stand-in for the host engine's ModuleResult: what a _sync method hands back to the page.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
    private final JSONObject result;

    public ModuleResult(JSONObject result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return String.valueOf(result);
    }
}
