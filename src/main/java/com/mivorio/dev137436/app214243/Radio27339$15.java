/*
 * Callback for one Radio27339 and AudioItem. A result goes with the item to access$2900. Errors
 * with code -3 or -1 store their string in lastHtml, and other codes are ignored.
 */
package com.mivorio.dev137436.app214243;

final class Radio27339$15 implements AudioResolver.Callback
{
    final Radio27339 this$0;
    final AudioItem val$a;

    Radio27339$15(Radio27339 radio27339, AudioItem audioitem)
    {
        this$0 = radio27339;
        val$a = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            this$0.lastHtml = s;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Radio27339.access$2900(this$0, val$a, audioresult);
    }
}
