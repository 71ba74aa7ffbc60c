/*
 * Builds the grid's day list off the UI thread by calling the fragment's buildGridDates, then
 * calls displayGrid on the UI thread once that is done, so the paginator only sees a filled list.
 */
package com.dratenix.social.views;

import android.os.AsyncTask;

class BuildGridTask extends AsyncTask<String, Integer, Integer>
{

    final GridFragment fragment;

    BuildGridTask( GridFragment fragment )
    {
        super();
        this.fragment = fragment;
    }

    @Override
    protected Integer doInBackground( String... params )
    {
        fragment.buildGridDates();
        return 0;
    }

    @Override
    protected void onPostExecute( Integer result )
    {
        fragment.displayGrid();
    }

}
