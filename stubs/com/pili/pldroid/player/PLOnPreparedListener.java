// Stand-in for PLDroidPlayer's PLOnPreparedListener: told once the source is prepared, with the time preparing took (ms).
package com.pili.pldroid.player;

public interface PLOnPreparedListener {
    void onPrepared(int preparedTime);
}
