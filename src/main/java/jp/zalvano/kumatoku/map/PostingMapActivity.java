/*
 * Map screen for choosing a post's location. onCreate requests the map asynchronously. onMapReady
 * then either centers on the passed-in point or connects a GoogleApiClient to find the current
 * location after a permission check. Each selection, from a map tap or the first location fix,
 * moves the single marker and starts a background reverse geocode. The geocode result is applied
 * on the UI thread only if it still belongs to the latest selection. The decide button stays
 * disabled from each selection until its lookup finishes.
 */
package jp.zalvano.kumatoku.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.manager.PermissionManager;

/**
 * 投稿の位置情報を選択する地図画面クラス。
 * Intentの "ActionBarColor"(int)、"Latitude"/"Longitude"(double、未選択は0/0) を受け取り、
 * 地図のタップで位置を選ぶ。決定ボタンで RESULT_OK と "Address"(String)、
 * "Latitude"/"Longitude"(double) を返す。0/0 のときは現在地から始める。
 */
public class PostingMapActivity extends CustomActionBarActivity implements
			ConnectionCallbacks,
			LocationListener,
			OnMapReadyCallback,
			GoogleMap.OnMapClickListener {

	private static final String TAG = PostingMapActivity.class.getSimpleName();

	/** 地図のズーム */
	private static final float MAP_ZOOM = 16;

	/**
	 * Null until onMapReady. selectPosition and handleNewLocation use it, and both are only
	 * reached from onMapReady or later.
	 */
	private GoogleMap mMap = null;
	/**
	 * Created on the first selection and moved on later ones, so this code adds at most one
	 * marker.
	 */
	private Marker mMarker = null;

	/**
	 * Created only when the screen starts from the current location; otherwise it stays null,
	 * which onDestroy checks.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * High-accuracy updates every 10 seconds and at most once per second; used only when no last
	 * location is cached.
	 */
	private LocationRequest mLocationRequest;

	/** 選択中の位置(未選択はnull) */
	private LatLng mSelectedLatLng = null;
	/** 選択中の位置の住所 */
	private String mAddress = "";

	private TextView mTxvAddress;
	private Button mBtnDecide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Falls back to the current skin color when the caller passes no color.
		int actionBarColor = intent.getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
		super.onCreate(savedInstanceState, R.layout.activity_posting_map,
				actionBarColor, "位置情報",
				BUTTON_BACK, BUTTON_NONE);

		mTxvAddress = (TextView) findViewById(R.id.txvMapAddress);
		mBtnDecide = (Button) findViewById(R.id.btnMapDecide);
		// 位置を選ぶまで決定できない
		mBtnDecide.setEnabled(false);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady runs later, and all map-dependent setup waits for it.
		mapFragment.getMapAsync(this); // Google Mapに非同期でコールバック登録
	}

	@Override
	protected void onDestroy() {
		// 現在地の取得中に閉じた場合は位置情報の更新を止める
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// handleNewLocation may already have disconnected the client; the isConnected check
			// avoids a second disconnect.
			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setOnMapClickListener(this);

		Intent intent = getIntent();
		double latitude = intent.getDoubleExtra("Latitude", 0);
		double longitude = intent.getDoubleExtra("Longitude", 0);

		// Exactly 0/0 counts as unset, so a stored point at that coordinate also starts from the
		// current location.
		if (latitude == 0 && longitude == 0) {
			// 未選択の場合は現在地から始める
			setMapClient();
		} else {
			// 選択済みの位置から始める
			LatLng latLng = new LatLng(latitude, longitude);
			// moveCamera jumps without animation, so the screen opens already on the saved point.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM));
			selectPosition(latLng);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// タップした位置を選択する
		selectPosition(latLng);
	}

	/**
	 * 位置を選択し、マーカーを移動して住所を取得する。
	 *
	 * @param latLng 選択した位置
	 */
	private void selectPosition(final LatLng latLng) {
		// Stored before the lookup starts, because the UI-thread callback compares against it by
		// reference to drop stale results.
		mSelectedLatLng = latLng;
		if (mMarker == null) {
			mMarker = mMap.addMarker(new MarkerOptions().position(latLng));
		} else {
			mMarker.setPosition(latLng);
		}

		// 住所の取得が終わるまで決定できない
		mAddress = "";
		// Clearing the address and disabling decide keeps the previous point's address from being
		// returned with the new coordinates.
		mTxvAddress.setText("住所を取得中...");
		mBtnDecide.setEnabled(false);

		// 住所の取得(逆ジオコーディング)は別スレッドで行う
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Geocoder does a blocking lookup, hence the worker thread. The result is posted
				// back to the UI thread, since views may only be changed there.
				final String address = getAddress(latLng);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 取得中に別の位置が選ばれた場合は、その位置の結果を待つ
						if (latLng != mSelectedLatLng) {
							// Example: tap A, then tap B before A's lookup returns. A's callback
							// sees B selected and stops, and only B's result is shown, even if B
							// has A's coordinates.
							return;
						}
						mAddress = address;
						// An empty string means the lookup failed. Decide is still enabled, so the
						// coordinates can be returned with an empty address.
						if (address.isEmpty()) {
							mTxvAddress.setText("住所を取得できませんでした");
						} else {
							mTxvAddress.setText("住所：" + address);
						}
						mBtnDecide.setEnabled(true);
					}
				});
			}
		}).start();
	}

	/**
	 * 緯度経度から住所を取得する。
	 *
	 * @param latLng 位置
	 * @return 住所(取得できない場合は空文字)
	 */
	private String getAddress(LatLng latLng) {
		try {
			// Locale.JAPAN asks for addresses formatted for Japan.
			Geocoder geocoder = new Geocoder(this, Locale.JAPAN);
			// Asks for at most one result. Any exception, such as an IOException when the service
			// is unreachable, is caught below and yields an empty string.
			List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (addressList != null && !addressList.isEmpty()) {
				// Only the first address line is used.
				String line = addressList.get(0).getAddressLine(0);
				if (line != null) {
					return line;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "住所の取得に失敗しました", e);
		}
		return "";
	}

	/**
	 * 決定ボタン押下
	 * 選択した位置の住所と緯度経度を返して閉じる。
	 */
	public void onDecide(View view) {
		// Returns when nothing has been selected yet; the button is disabled until a lookup
		// completes in any case.
		if (mSelectedLatLng == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("Address", mAddress);
		data.putExtra("Latitude", mSelectedLatLng.latitude);
		data.putExtra("Longitude", mSelectedLatLng.longitude);
		setResult(RESULT_OK, data);
		finish();
		// A fade transition replaces the default closing animation.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void setMapClient() {
		// Only connection callbacks are registered; the flow continues in onConnected.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addApi(LocationServices.API).build();

		mLocationRequest = LocationRequest.create()
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setInterval(10000)
			.setFastestInterval(1000);

		// Asynchronous: onConnected runs once the client has connected.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// If either permission is missing, both are requested and the flow resumes in
		// onRequestPermissionsResult. Otherwise the location is read right away.
		if(PermissionManager.checkPermmision(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				PermissionManager.REQUESTCODE_ACCESS_FINE_LOCATION)) {
			// 許可済み
			whenDoGetLocationPerm();
		}
	}

	/**
	 * パーミッション取得結果.
	 *
	 * @param requestCode リクエストコード
	 * @param permissions パーミッションリスト
	 * @param grantResults パーミッション取得結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// True when the request code matches and at least one of the two permissions was granted,
		// so coarse location alone is enough.
		if(PermissionManager.getPermissionResult(requestCode, grantResults,
				PermissionManager.REQUESTCODE_ACCESS_FINE_LOCATION, this)) {
			// 許可確認
			whenDoGetLocationPerm();
		} else {
			// 許可取れなかった場合(地図のタップで位置は選べる)
			CustomAlertDialog.errorDialog(this, "エラー", "現在地の取得には権限が必要です。");
		}
	}

	private void whenDoGetLocationPerm() {
		// Continues if either fine or coarse location permission is granted, and returns if
		// neither is.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// getLastLocation can return null when no fix is cached. Updates are then requested, and
		// onLocationChanged delivers the next fix.
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (lastLocation == null) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		} else {
			handleNewLocation(lastLocation);
		}
	}

	/**
	 * 現在地へカメラを移動し、現在地を選択する。
	 *
	 * @param location 現在地情報
	 */
	private void handleNewLocation(Location location) {
		// 最初の1回だけ使う
		mGoogleApiClient.disconnect();

		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Animates to the current location at the same zoom used for a preset point.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM));
		// 地図がタップされていなければ現在地を選択する
		if (mSelectedLatLng == null) {
			// A tap made while the location was being found keeps its priority: the camera still
			// moves, but the selection is not replaced.
			selectPosition(latLng);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Reached only after getLastLocation returned null and updates were requested.
		handleNewLocation(location);
	}

	/**
	 * Suspension is ignored; a position can still be chosen by tapping the map.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}
}
