package com.bradador.farruko;

/**
 * Listener tied to one track. onLoad passes that track together with the result to access$3300.
 */
final class Audio471748$16 implements BASSCursor.ResultListener
{

    final Audio471748 this$0;
    final AudioItem val$track;

    @Override
    public final void onLoad(DataPathStreamResult datapathstreamresult)
    {
        Audio471748.access$3300(this$0, val$track, datapathstreamresult);
    }

    @Override
    public final void onUpdate(String s, int i)
    {
        // Only codes -1 and -3 store s as metadataHtml. Codes 0, -2 and all others are ignored.
        switch (i)
        {
        case -2: 
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            this$0.metadataHtml = s;
            break;
        }
    }

    Audio471748$16(Audio471748 audio471748, AudioItem track)
    {
        this$0 = audio471748;
        val$track = track;
    }
}
