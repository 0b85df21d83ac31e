package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tables of /bin/upgrade.bin. rows: one per skill template (line, level, template of the next
 * level or -1, 0, 0, 0, points that raise it). table: 0 the starting items as (template, count)
 * pairs, 1 the starting weapon, armour, accessory (-1 none), first skill, money and second skill,
 * 2 the shop's items, 3 the shop's gear.
 */
public final class UpgradeTable {
	public static short[][] rows;
	public static short[][] table;

	public static final void load() {
		try {
			DataInputStream in = new DataInputStream(UpgradeTable.class.getResourceAsStream("/bin/upgrade.bin"));
			// The row count is read first; each row is then exactly seven shorts.
			rows = new short[in.readShort()][7];
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < 7; j++) {
					rows[i][j] = in.readShort();
				}
			}
			// The tables are ragged: each starts with its own length, then that many shorts.
			table = new short[in.readShort()][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[in.readShort()];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (IOException e) {
			// A read error ends loading where it stands, so rows or table may be only partly
			// filled.
			e.printStackTrace();
		}
	}
}
