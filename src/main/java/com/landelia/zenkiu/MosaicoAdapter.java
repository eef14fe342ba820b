/*
 * Backs the friend grid with one cell per Friend in the public data list; MosaicoActivity replaces
 * that list and then calls notifyDataSetChanged. getView reuses recycled cells, shows the online
 * and pending-message badges only when their flags are non-zero, and loads the photo through an
 * ImageLoader built with the cell width. Tapping a photo opens the friend's profile page through
 * VistaWebActivity, or warns guests that they must register.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.landelia.framework.Dialogs;
import com.landelia.framework.lazylist.ImageLoader;
import com.landelia.zenkiu.dto.Friend;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

import java.util.ArrayList;

public class MosaicoAdapter extends BaseAdapter {

    private static final String TAG = "com.landelia.zenkiu";
    		
	private final Activity activity;
    public ArrayList<Friend> data;
	/**
	 * Static, so all adapters share one inflater, and each constructor replaces it with one from
	 * its own activity.
	 */
	private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    public int m_Ancho;
    
	
    public MosaicoAdapter(Activity a, ArrayList<Friend> d, int ancho) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_Ancho = ancho;
        Log.w(TAG, "Creando image loader");
        imageLoader = new ImageLoader(activity.getApplicationContext(),ancho);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the Friend; getView reads the Friend from data
     * directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Recycled cells skip inflation, so every view state below is set on every call, including
        // badges that must be hidden again.
        if(convertView==null)
            vi = inflater.inflate(R.layout.mosaico_imagen, null);

        Friend amigo = data.get(position);
        
        ImageView image=(ImageView)vi.findViewById(R.id.foto);
        ImageView imagePendingMessages=(ImageView)vi.findViewById(R.id.pendingmessages);
        ImageView imageOnline=(ImageView)vi.findViewById(R.id.online);
        
        imageOnline.setVisibility(amigo.Connectat == 0?View.GONE: View.VISIBLE);
        imagePendingMessages.setVisibility(amigo.Missatges == 0?View.GONE: View.VISIBLE);
        
        
        // The Friend rides on the image's tag, so a click reads the friend currently bound to this
        // recycled view.
        image.setTag(amigo);
        
        image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Abrir el perfil de usuario
				if (LandeliaApp.getRegistry().getCurrentUser().Invitado){
					
					Dialogs.MostrarAviso(activity, "Regístrate en Zenkiu", "Es necesario estar identificado en la aplicación para ver los perfiles");
				}
				else{					
					ImageView img = (ImageView)v;
					Friend amigo = (Friend)img.getTag();
					String url = String.format(Registry.SERVER_FRIEND_PAGE_C, amigo.ID, LandeliaApp.getRegistry().getCurrentUser().IDUsuari, LandeliaApp.getRegistry().getCurrentUser().Signatura);
					Intent i = VistaWebActivity.getNavigatorIntent(url);
					activity.startActivity(i);
				}				
			}
		});
        
        String foto = Repository.getFotoUrl(amigo.FotoSector, amigo.Foto);
        // The cache key joins sector and photo: sector 3 and photo 17 give "3-17". The download
        // URL comes separately from Repository.getFotoUrl.
        String cacheKey = new StringBuilder(amigo.FotoSector.toString()).append("-").append( amigo.Foto).toString();
        
        imageLoader.DisplayImage(cacheKey, foto, image);
        
        
        return vi;
    }
    
}
