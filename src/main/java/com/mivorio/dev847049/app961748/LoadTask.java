package com.mivorio.dev847049.app961748;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info; the screens keep the pending one to cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
