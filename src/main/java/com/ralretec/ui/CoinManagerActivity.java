/*
 * Shows the wallet's coin balance, cash value and exchange rate on a layout resource screen. Views
 * are bound in onCreate, while the values are read in onResume so they update each time the screen
 * comes back into view.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

import wallet.CoinWallet;

public class CoinManagerActivity extends AppCompatActivity {
    public TextView balanceView;
    public TextView cashValueView;
    public TextView exchangeRateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_coin_manager);

        balanceView = findViewById(IdRes.tv_coin_balance);
        cashValueView = findViewById(IdRes.tv_cash_value);
        exchangeRateView = findViewById(IdRes.tv_exchange_rate);

        // Without an action bar the title and up arrow are skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("金币明细");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBalances();
    }

    public final void refreshBalances() {
        CoinWallet cm = CoinWallet.getInstance(this);
        int balance = cm.getBalance();
        // Prefixed with "¥" as it is returned, with no formatting done here.
        String cash = cm.getCashValue();

        balanceView.setText(String.valueOf(balance));
        cashValueView.setText("¥" + cash);
        // For example, rate 1000 shows "兑换比例：1000金币 = 1元".
        exchangeRateView.setText("兑换比例：" + CoinWallet.getInstance(this).getExchangeRate() + "金币 = 1元");
    }
}
