package com.alnoro.agastudio;

import android.content.Context;
import android.widget.Toast;

public class Market109095 {
    public void runIntent(Context context){

        String link;

        if(StoreLinkHelper.isAmazonMarket()){
            link = context.getApplicationContext().getResources().getString(R.string.Market109095_sublink);
            String appId = StoreLinkHelper.extractAppId(link);
            // An empty extracted id shows a short toast instead of opening a link.
            if(appId.length() > 0){
                StoreLinkHelper.openLink(context, "amzn://apps/"+appId, "http://www.amazon.com/gp/mas/dl/"+appId);
            }else{
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }else{
            if(StoreLinkHelper.isPlayStoreAvailable()){
                link = StoreLinkHelper.resolveLink(context, context.getApplicationContext().getResources().getString(R.string.Market109095_sublink));
                // A null or empty resolved link opens nothing and shows no message.
                if(link != null && !link.equals("")){
                    StoreLinkHelper.openLink(context, link, link);
                }
            }else{
                String subLink = context.getApplicationContext().getResources().getString(R.string.Market109095_sublink);
                boolean startsWithDetails = subLink.startsWith("details?");
                boolean startsWithDeveloper = subLink.startsWith("developer?");
                // details/developer links live under the store's "apps/" path
                StoreLinkHelper.openLink(context, "market://"+subLink,
                        (!startsWithDetails && !startsWithDeveloper)
                        ? "http://play.google.com/store/"+subLink : "http://play.google.com/store/apps/"+subLink);
            }
        }
    }
}
