/*
 * Builds a two-item linked list from classes generated from items.x and encodes it with the stream
 * encoder. It prints the bytes as hex, 16 per line, then decodes them into a fresh object. It
 * walks the decoded list through `getNext` and prints each item's fields, including the mass
 * union, whose runtime class tells which unit arm it holds.
 */
package org.evdevia.xdr.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.evdevia.xdr.XdrStreamDecoderImpl;
import org.evdevia.xdr.XdrStreamEncoderImpl;

/**
 * Fills a two-element list of the classes generated from items.x, encodes it, prints the bytes in
 * hex, decodes them into new objects and prints their fields.
 */
public class Main {

	/**
	 * Derives every field from `id`: e.g. id 2 gives serial 2000000000000, fragile true, tag
	 * "tag2", ratings [2, 4] and stock [20].
	 */
	private static item item(int id, String name, int category, weight mass, item next) {
		item i = new item();
		i.setId(id);
		// The product needs a long: for id 1 it is already past the int range.
		i.setSerial(1000000000000L * id);
		i.setFragile(id % 2 == 0);
		i.setName(name);
		i.setTag(new byte[] { 't', 'a', 'g', (byte) ('0' + id) });
		i.setRatings(new int[] { id, id * 2 });
		i.setCategory(category);
		i.setMass(mass);
		counts stock = new counts();
		stock.setValue(new int[] { 10 * id });
		i.setStock(stock);
		i.setNext(next);
		return i;
	}

	public static void main(String[] args) throws IOException {
		weight_kilograms heavy = new weight_kilograms();
		heavy.setKilograms(12L);
		weight_grams light = new weight_grams();
		light.setGrams(250);
		// Item 1 holds the kilograms arm and item 2 the grams arm; item 2's null `next` ends the
		// list.
		item list = item(1, "anvil", kind.LARGE, heavy, item(2, "feather", kind.SMALL, light, null));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		list.xdrEncode(new XdrStreamEncoderImpl(), out);
		byte[] bytes = out.toByteArray();
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
			hex.append(String.format("%02x", bytes[i])).append(i % 16 == 15 ? "\n" : " ");
		System.out.println(bytes.length + " bytes:\n" + hex);

		item decoded = new item();
		decoded.xdrDecode(new XdrStreamDecoderImpl(), new ByteArrayInputStream(bytes));
		for (item i = decoded; i != null; i = i.getNext()) {
			weight mass = i.getMass();
			// Any mass that is not `weight_grams` is cast to `weight_kilograms`, the only other
			// arm built here.
			String amount = mass instanceof weight_grams ? ((weight_grams) mass).getGrams() + " g"
					: ((weight_kilograms) mass).getKilograms() + " kg";
			System.out.println("item " + i.getId() + ": serial=" + i.getSerial() + " fragile=" + i.isFragile()
					+ " name=" + i.getName() + " tag=" + new String(i.getTag(), "US-ASCII") + " ratings="
					+ Arrays.toString(i.getRatings()) + " category=" + i.getCategory() + " mass=" + amount
					+ " stock=" + Arrays.toString(i.getStock().getValue()));
		}
	}
}
