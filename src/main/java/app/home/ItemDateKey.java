/*
 * Immutable pair of a card and a date used as a composite key, equal only when both parts are
 * equal; either part may be null.
 */
package app.home;

import java.time.LocalDate;
import java.util.Objects;

public final class ItemDateKey {
	 public final CardState item;
	 public final LocalDate date;
	 public ItemDateKey(CardState item, LocalDate date) {
		this.item = item;
		this.date = date;
	 }
	 @Override
	 public boolean equals(Object obj) {
		if (obj instanceof ItemDateKey) {
			ItemDateKey key = (ItemDateKey) obj;
			if (Objects.equals(this.item, key.item) && Objects.equals(this.date, key.date)) {
				return true;
			}
		}
		return false;
	 }
	 @Override
	 public int hashCode() {
		// Combines both hashes the way a record would, so it stays consistent with equals; null
		// parts hash to 0.
		return 31 * Objects.hashCode(this.item) + Objects.hashCode(this.date);
	 }
	 @Override
	 public String toString() {
		// The output looks like ItemDateKey[a=<item>, b=<date>].
		Object[] values = {item, date};
		// Record-style output using the stored component names.
		String[] names = {"a", "b"};
		StringBuilder builder = new StringBuilder();
		builder.append(ItemDateKey.class.getSimpleName());
		builder.append("[");
		for (int i = 0; i < names.length; i++) {
			builder.append(names[i]);
			builder.append("=");
			builder.append(values[i]);
			if (i != names.length - 1) {
				builder.append(", ");
			}
		}
		return builder.append("]").toString();
	 }
}
