package com.raltalix.digivents.ui.components;

import com.raltalix.digivents.domain.models.DigiventsQueryResult;

/** The answer of a {@link com.raltalix.digivents.domain.models.DigiventsQuery}, on the main thread. */
public interface DigiventsQueryCallback {

    void onComplete(DigiventsQueryResult result);

    void onError(Exception ex);
}
