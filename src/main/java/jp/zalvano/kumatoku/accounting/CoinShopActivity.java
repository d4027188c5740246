/*
 * Shows a shop screen with two lists, monthly plans and coin packs, whose rows come from parallel
 * arrays in GlobalDefines and whose taps both go to the one onItemClick listener. A tap is first
 * gated on the stored user role. If allowed, it opens a confirmation dialog, and that dialog's buy
 * button stores the chosen row in the inherited idxPurchase and starts a PostAPI request: the
 * second argument is 1 for a plan and 0 for coins. The activity registers itself as that request's
 * callbacks. On success it refreshes role and coupon count in the local database and returns
 * RESULT_OK; on failure it shows an error dialog.
 */
package jp.zalvano.kumatoku.accounting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.db.Dao;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.data.json.UserProfile;
import jp.zalvano.kumatoku.manager.FuncManager;

public class CoinShopActivity extends PurchaseActivity implements AdapterView.OnItemClickListener {

    private int mThemeColor;
    private boolean isFromSetting;
    /**
     * Holds the most recently built confirmation dialog, shared by the plan and coin dialogs; the
     * button handlers dismiss it through this field rather than through a local.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The caller may pass ActionBarColor; without it the current skin color is used, and the
        // value is handed to the base class for the bar.
        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());

        // The base onCreate receives the layout, so it must run before setMonthlyList and
        // setCoinShopList look up their list views in that layout.
        super.onCreate(savedInstanceState, R.layout.activity_coin_shop, mThemeColor, "ショップ", BUTTON_BACK, BUTTON_NONE);

        isFromSetting = getIntent().getBooleanExtra("FromSetting", false);

        setMonthlyList();

        setCoinShopList();

        Log.e(null, "");
    }



    private void setMonthlyList() {
        ListView listView = (ListView)findViewById(R.id.monthlyList);
        // Visibility is forced on here, whatever the layout declares for this list.
        listView.setVisibility(View.VISIBLE);
        // The row count comes from SHOP_MONTHLY_COUNT; the adapter reads names, descriptions and
        // prices from the other SHOP_MONTHLY arrays at the same index.
        CoinShopMonthlyAdapter adapter = new CoinShopMonthlyAdapter(this, 0, GlobalDefines.SHOP_MONTHLY_COUNT);
        listView.setAdapter(adapter);
        // Both lists share this activity as listener, and onItemClick tells them apart by the
        // parent's view id.
        listView.setOnItemClickListener(this);
    }

    /**
     * posi must be a valid index into SHOP_MONTHLY_DESCRIPTION2 and SHOP_MONTHLY_VALUE, since both
     * are read directly with it.
     */
    private void dialogMonthlyPurchase(final int posi) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View layoutView = inflater.inflate(R.layout.custom_dialog_coin_shop_monthly, null);

        TextView txtDescription = (TextView) layoutView.findViewById(R.id.txtDescriptionPre);
        // The description is shown only when this row's text is non-empty; there is no else
        // branch, so an empty entry leaves the visibility the layout gives the view.
        if (!GlobalDefines.SHOP_MONTHLY_DESCRIPTION2[posi].toString().isEmpty()) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(GlobalDefines.SHOP_MONTHLY_DESCRIPTION2[posi].toString());
        }

        TextView txtInfo = (TextView) layoutView.findViewById(R.id.txtInfoPre);
        txtInfo.setText("*ただし、クーポンによる\n利用回数の制限はあります。");

        Button btn = (Button) layoutView.findViewById(R.id.btnValuePre);
        // If SHOP_MONTHLY_VALUE[posi] were "480", the button would read 購入する(¥480/月).
        btn.setText("購入する(¥" + GlobalDefines.SHOP_MONTHLY_VALUE[posi].toString() + "/月)");
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
                // The chosen row reaches the purchase request only through the inherited
                // idxPurchase field, so it is stored before the request is started.
                idxPurchase = posi;
                processMonthlyPurchase();
            }
        });

        Button cancel = (Button) layoutView.findViewById(R.id.btnCancelPre);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Guarded so that a tap after the dialog has already closed does nothing.
                if (alertDialog!=null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(layoutView);
        ad.setCancelable(true);
        alertDialog = ad.create();

        alertDialog.show();
    }

    private void processMonthlyPurchase() {
        // A fresh PostAPI is created for each purchase, and this activity registers for all three
        // callback kinds before the request is sent.
        mPostAPI = new PostAPI();
        mPostAPI.setCallbacksKinggaku(this);
        mPostAPI.setPurchaseSuccessCallbacks(this);
        mPostAPI.setPurchaseFailureCallbacks(this);
        // This differs from processPurchase only in the second argument: 1 here for a plan, 0
        // there for coins.
        PostAPI.getMaintenanceKinggaku(this, 1);
    }

    private void setCoinShopList() {
        ListView listView = (ListView)findViewById(R.id.listCoinShop);
        CoinShopListAdapter adapter = new CoinShopListAdapter(this, 0, GlobalDefines.SHOP_COIN_COUNT);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 月額プランのリストか、コインのリストかで処理を分ける
        if (parent.getId() == R.id.monthlyList) {
            // Roles 4 and 5 each get their own notice dialog instead of a purchase; on the plan
            // list only roles 1 and 3 reach the dialog, so any other role, for example 2, gets no
            // response to the tap.
            UserInfo userInfo = FuncManager.getUserInfo(CoinShopActivity.this);
            if(userInfo.getUserRole() == 4){
                SNSUtil.preDialog(CoinShopActivity.this);
            } else if(userInfo.getUserRole() == 5){
                SNSUtil.preDialog_welfare(CoinShopActivity.this);
            }else if(userInfo.getUserRole() == 1 || userInfo.getUserRole() == 3) {
                dialogMonthlyPurchase(position);
            }

        } else {
            // Coin packs are open to every role except 4 and 5; for example, role 2, which gets
            // nothing on the plan list, gets the coin dialog here.
            UserInfo userInfo = FuncManager.getUserInfo(CoinShopActivity.this);
            if(userInfo.getUserRole() == 4){
                SNSUtil.preDialog(CoinShopActivity.this);
            } else if(userInfo.getUserRole() == 5){
                SNSUtil.preDialog_welfare(CoinShopActivity.this);
            }else {
                dialogCoinPurchase(position);
            }
        }
    }

    private void dialogCoinPurchase(final int posi) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View layoutView = inflater.inflate(R.layout.custom_dialog_coin_shop, null);

        TextView txtPLusCoin = (TextView) layoutView.findViewById(R.id.txtPLusCoin);
        // With a count of 100 at posi, the two labels read "+ 100" and "コイン 100 枚", the same
        // formats the list row uses.
        txtPLusCoin.setText("+ " + GlobalDefines.SHOP_COIN_COUNT[posi]);
        TextView txtCoinCount = (TextView) layoutView.findViewById(R.id.txtCoinCount);
        txtCoinCount.setText("コイン " + GlobalDefines.SHOP_COIN_COUNT[posi] + " 枚");
        TextView txtDescription = (TextView) layoutView.findViewById(R.id.txtDescription);
        if (!GlobalDefines.SHOP_COIN_DESCRIPTION[posi].toString().isEmpty()) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(GlobalDefines.SHOP_COIN_DESCRIPTION[posi].toString());
        } else {
            // Unlike the plan dialog, an empty description is hidden explicitly here.
            txtDescription.setVisibility(View.GONE);
        }

        Button btn = (Button) layoutView.findViewById(R.id.btnValue);
        btn.setText("購入する(¥" + GlobalDefines.SHOP_COIN_VALUE[posi].toString() + ")");
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
                idxPurchase = posi;
                processPurchase();
            }
        });

        Button cancel = (Button) layoutView.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (alertDialog!=null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(layoutView);
        ad.setCancelable(true);
        alertDialog = ad.create();

        alertDialog.show();
    }

    private void processPurchase() {
        mPostAPI = new PostAPI();
        mPostAPI.setCallbacksKinggaku(this);
        mPostAPI.setPurchaseSuccessCallbacks(this);
        mPostAPI.setPurchaseFailureCallbacks(this);
        // 0 selects the coin path; processMonthlyPurchase passes 1 instead.
        PostAPI.getMaintenanceKinggaku(this, 0);
    }

    /** 購入成功 **/
    @Override
    public void callbackPurchaseSuccessMethod() {
        // The base handler runs first; the profile is then fetched so that the screen returned to
        // sees the new role.
        super.callbackPurchaseSuccessMethod();

        // APIでユーザ情報を取得し更新する
        SNSUtil.getUserProfile(this, new SNSUtil.ProfileListener() {
            @Override
            public void onSuccess(UserProfile returnValue) {
                // 購入成功したらユーザ種別とクーポン残数を更新して前画面に戻る
                UserInfo userInfo = FuncManager.getUserInfo(CoinShopActivity.this);
                int userId = userInfo.getUserId();
                // The role and remaining coupon count from the server are written to the
                // local_sns.sqlite row for the current user id, and the Dao is closed before
                // leaving.
                Dao dao = new Dao(CoinShopActivity.this, "local_sns.sqlite");
                dao.updateUserRoleOfUserInfo(userId, returnValue.roles);
                dao.updateCouponRemainCountOfUserInfo(userId, returnValue.cntRemainingCoupon);
                dao.close();

                transitionBack();
            }

            @Override
            public void onFailure() {
                // 特に更新しない
                transitionBack();
            }
        });
    }

    private void transitionBack() {
        Intent intent = new Intent();
        // RESULT_OK is returned whether or not the profile fetch worked, so the caller learns only
        // that the purchase succeeded, not whether local data was refreshed.
        setResult(RESULT_OK, intent);
        finish();
        // Called after finish so the fade animations apply to this activity's exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /** 購入失敗 */
    @Override
    public void callbackPurchaseFailureMethod(int errorCode, Purchase purchase) {
        super.callbackPurchaseFailureMethod(errorCode, purchase);


        // The base handler runs first. OK sends the user to the top screen, while cancelling with
        // back only closes the dialog; builder is captured by the Runnable, so it must stay
        // effectively final.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage("課金情報の更新に失敗しました"); //エラーメッセージの表示
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToTopView();
            }
        });
        builder.setCancelable(true);
        // Called on the request's worker thread, so the dialog is shown on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                builder.create().show();
            }
        });



    }
}
