/*
 * Shows one place on a Google Map with a marker titled by a nickname. onCreate reads the nickname
 * and coordinates from the Intent into fields and asks the map fragment for its map. onMapReady
 * later uses those fields to place the marker and centre the camera.
 */
package jp.zalvano.kumatoku.map;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;

/**
 * 投稿・お店の位置を表示する地図画面クラス。
 * Intentの "NickName"(String)、"Latitude"/"Longitude"(double) の位置にマーカーを立てる。
 */
public class SNSMapActivity extends CustomActionBarActivity implements OnMapReadyCallback {

	/** 地図の初期ズーム */
	private static final float MAP_ZOOM = 16;

	/**
	 * Held from onCreate until onMapReady runs, because the map arrives asynchronously.
	 */
	private String mNickName;
	private double mLatitude;
	private double mLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_sns_map,
				SkinManager.getSharedManager().getSkinColor(), "地図",
				BUTTON_BACK, BUTTON_NONE);

		Intent intent = getIntent();
		mNickName = intent.getStringExtra("NickName");
		// A missing extra falls back to 0, so an Intent without coordinates puts the marker at
		// latitude 0, longitude 0.
		mLatitude = intent.getDoubleExtra("Latitude", 0);
		mLongitude = intent.getDoubleExtra("Longitude", 0);

		// The fragment comes from the layout set in onCreate's super call, so it must have the id
		// map.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this); // Google Mapに非同期でコールバック登録
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// 指定の位置にマーカー(タイトルはニックネーム)を立て、そこを中心に表示する
		LatLng latLng = new LatLng(mLatitude, mLongitude);
		Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(mNickName));
		// Opens the title balloon at once, so the nickname shows without a tap.
		marker.showInfoWindow();
		// Jumps to the marker at zoom 16 with no animation.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM));
	}
}
