/*
 * Lists the team members supplied by CoinWallet in a ListView built in code, with no XML layout.
 * onCreate turns each member into a two-line row, using safeName when the name is blank. If the
 * list is null or empty, it shows a single placeholder row instead of an empty screen. The data is
 * read once, on the main thread, in onCreate, so later changes only appear when the activity is
 * recreated.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.ralretec.db.TeamMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wallet.CoinWallet;

/**
 * 【我的下级】页面：展示团队层级成员。
 */
public class AgentDownlineActivity extends AppCompatActivity {

    /**
     * Same dp-to-pixel conversion with half-up rounding; for example, 8 dp at density 1.5 gives 12
     * px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the name unless it is null or only whitespace. Otherwise it returns the member id,
     * or a fixed unnamed label if the id is also null.
     */
    private String safeName(TeamMember member) {
        String name = member.getName();
        if (name == null || name.trim().isEmpty()) {
            return member.getMemberId() != null ? member.getMemberId() : "未命名";
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的下级（团队层级）");

        ListView list = new ListView(this);
        list.setPadding(dp(8), dp(8), dp(8), dp(8));
        setContentView(list);

        // 从 CoinWallet 取出团队成员列表并渲染
        List<TeamMember> members = CoinWallet.getInstance(this).getTeamMembers();

        List<Map<String, String>> rows = new ArrayList<>();
        if (members != null) {
            for (TeamMember m : members) {
                Map<String, String> row = new HashMap<>();
                row.put("line1", "【" + m.getLevelText() + "】" + safeName(m));
                row.put("line2", "邀请码 " + m.getInviteCode() + " · " + m.getBoundAt());
                row.put("line3", "贡献金币 " + m.getContributionCoins());
                // The second text view therefore shows the invite code and bind time on one line
                // and the contribution on the next.
                row.put("line2", row.get("line2") + "\n" + row.get("line3"));
                rows.add(row);
            }
        }
        // Covers both a null list and a list with no members, so the adapter always has at least
        // one row.
        if (rows.isEmpty()) {
            Map<String, String> empty = new HashMap<>();
            empty.put("line1", "暂无下线成员");
            empty.put("line2", "邀请好友注册即可发展一级下线");
            empty.put("line3", "");
            rows.add(empty);
        }

        // simple_list_item_2 has two text views, so "line1" maps to text1 and "line2", with a
        // member's "line3" below it, maps to text2.
        SimpleAdapter adapter = new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"},
                new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
    }
}
