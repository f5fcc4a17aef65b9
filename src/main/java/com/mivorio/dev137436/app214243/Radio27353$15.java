/*
 * Listener tied to one radio and one item. A result goes to Radio27353.showTrackInfo with both. An
 * error with code -1 or -3 stores its html in radio.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev137436.app214243;

final class Radio27353$15 implements AudioSearch.ResultListener
{
    final Radio27353 radio;
    final AudioItem  item;
    
    @Override
    final public void onResult(AudioResult result)
    {
        Radio27353.showTrackInfo(this.radio, this.item, result);
    }
    
    @Override
    final public void onError(String html, int code)
    {
        switch(code)
        {
        case -1:
        case -3:
        	radio.lastBadHtml = html;
            break;
        }
    }
    
    Radio27353$15(final Radio27353 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
