/*
 * Decodes a block of column-compressed result rows and hands out one row at a time as typed
 * values. `load` reads a row count from the buffer, then has every column container decompress
 * that many rows from the same buffer. `move` advances all containers together with the shared row
 * cursor. `deslickRow` then rebuilds each column's current value from its containers according to
 * the column's SQL type. A column uses one container for simple types and several for dates,
 * times, timestamps, GUIDs and decimals, whose parts sit in separate streams. Calls must run
 * `load`, then `move`, then `deslickRow` for each row.
 */
package com.brameto.client.protocol.slick;

import com.brameto.client.core.SCDriver;
import com.brameto.client.dataengine.SCColumn;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.client.protocol.slick.column.IColumnContainer;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

/**
 * Rows are read forward only; the cursor is -1 before the first move and equals the row count
 * after the last.
 */
public class DeslickerV1 implements IDeslicker {

	/**
	 * The list of metadata for each column in the result set.
	 */
	private final List<SCColumn> m_columnMetadata;

	/**
	 * The list of lists of columns (each containing one or more
	 * IColumnContainer job objects). This list and the metadata list must have
	 * matching sizes.
	 */
	private final List<List<IColumnContainer>> m_columnContainers;

	/**
	 * The number of rows in the loaded data.
	 */
	private int m_numRows;

	/**
	 * The current zero-based row of the result set.
	 */
	private int m_currentRow = -1;

	/**
	 * Constructor.
	 * 
	 * @param columnMetadata
	 *            The metadata for each column.
	 * @param columnContainers
	 *            The containers for each column.
	 */
	public DeslickerV1(List<SCColumn> columnMetadata,
			List<List<IColumnContainer>> columnContainers) {
		// These checks run only with assertions enabled; metadata entry i is always paired with
		// container list i, so mismatched sizes would decode columns against the wrong type.
		assert (columnMetadata != null);
		assert (columnContainers != null);
		assert (columnMetadata.size() == columnContainers.size());

		// Both lists are kept as given rather than copied, so the caller's later changes to them
		// are seen here.
		m_columnMetadata = columnMetadata;
		m_columnContainers = columnContainers;
	}

	@Override
	public boolean move() {
		// With no columns there is nothing to step through, so the cursor is left where it is.
		if (m_columnContainers.isEmpty()) {
			// No columns in the result set.
			return false;
		}

		// Past the end the cursor is pinned to the row count, so with 3 rows the fourth call sets
		// it to 3 and later calls keep returning false.
		if (m_currentRow + 1 >= m_numRows) {
			m_currentRow = m_numRows;
			return false;
		}

		boolean allMoved = true;

		// Check that all the columns in the result set have at least the new
		// row.
		for (List<IColumnContainer> colGroup : m_columnContainers) {
			for (IColumnContainer job : colGroup) {
				// The non-short-circuit &= calls move on every container even after one fails, so
				// all streams stay on the same row.
				allMoved &= job.move();
			}
		}
		// All columns should be able to move to the new row.
		assert (allMoved);

		// The cursor advances even when a container failed to move and assertions are off; the
		// return value then reports false.
		m_currentRow++;
		assert (m_currentRow < m_numRows);
		return allMoved;
	}

	@Override
	public void deslickRow(List<DataWrapper> row) throws ErrorException {
		// The caller's row must hold one wrapper per column; each wrapper is overwritten in place.
		assert (m_columnMetadata.size() == row.size());

		for (int i = 0; i < m_columnMetadata.size(); ++i) {
			DataWrapper currentWrapper = row.get(i);

			TypeMetadata metadata = m_columnMetadata.get(i).getTypeMetadata();

			List<IColumnContainer> containers = m_columnContainers.get(i);

			// A column counts as NULL only if all its containers report null; the loop stops at
			// the first non-null one, so for a timestamp whose year is present only one container
			// is checked.
			boolean containsNull = true;
			for (IColumnContainer job : containers) {
				containsNull = containsNull && job.isNull();
				if (!containsNull) {
					break;
				}
			}

			if (containsNull) {
				// If they are ALL null, then we can just assume the value is
				// NULL.
				currentWrapper.setNull(metadata.getType());
				continue;
			}

			try {
				// The type code picks the reader, which also fixes how many containers that column
				// is expected to have.
				switch (metadata.getType()) {
				case Types.BOOLEAN:
					// Intentional fall through
				case Types.BIT:
					getBoolean(metadata, containers, currentWrapper);
					break;
				case Types.TINYINT:
					getInt8(metadata, containers, currentWrapper);
					break;
				case Types.SMALLINT:
					getInt16(metadata, containers, currentWrapper);
					break;
				case Types.INTEGER:
					getInt32(metadata, containers, currentWrapper);
					break;
				case Types.REAL:
					getFloat(metadata, containers, currentWrapper);
					break;
				case Types.BIGINT:
					getInt64(metadata, containers, currentWrapper);
					break;
				case Types.DECIMAL:
					// Intentional fall through.
				case Types.NUMERIC:
					getBigDecimal(metadata, containers, currentWrapper);
					break;
				case Types.FLOAT:
					// Intentional fall through.
				case Types.DOUBLE:
					getDouble(metadata, containers, currentWrapper);
					break;
				case Types.DATE:
					getDate(metadata, containers, currentWrapper);
					break;
				case Types.TIME:
					getTime(metadata, containers, currentWrapper);
					break;
				case Types.TIMESTAMP:
					getTimestamp(metadata, containers, currentWrapper);
					break;
				case -11:
					// GUID type.
					getGuid(metadata, containers, currentWrapper);
					break;
				case -10:
					// Intentional fall through.
				case Types.NVARCHAR:
					// Intentional fall through.
				case -8:
					// Intentional fall through.
				case Types.LONGVARBINARY:
					// Intentional fall through.
				case Types.VARBINARY:
					// Intentional fall through.
				case Types.BINARY:
					// Intentional fall through.
				case Types.LONGVARCHAR:
					// Intentional fall through.
				case Types.CHAR:
					// Intentional fall through.
				case Types.VARCHAR:
					getBinary(metadata, containers, currentWrapper);
					break;
				// Any other type code is reported as an internal error, and a type mismatch thrown
				// by a wrapper setter is rethrown under the same key with the cause attached.
				default:
					throw SCDriver.s_SCExceptionBuilder
							.createGeneralException(SCMessageKey.INTERNAL_ERROR
									.name());
				}
			} catch (IncorrectTypeException ex) {
				throw SCDriver.s_SCExceptionBuilder.createGeneralException(
						SCMessageKey.INTERNAL_ERROR.name(), ex);
			}
		}
	}

	@Override
	public int getCurrentRow() {
		return m_currentRow;
	}

	@Override
	public int getNumRows() {
		return m_numRows;
	}

	@Override
	public void load(ResizableByteBuffer data) throws ErrorException {
		// The count is a variable-length unsigned 32-bit value held in a long; a value such as
		// 3,000,000,000 exceeds Integer.MAX_VALUE and is rejected as invalid data.
		long rowCount = data.getVarUInt32();
		if (0 <= rowCount && rowCount <= Integer.MAX_VALUE) {
			m_numRows = (int) rowCount;
		} else {
			throw SCDriver.s_SCExceptionBuilder.createGeneralException(
					SCMessageKey.INVALID_SLICK_DATA.name(),
					new String[] { "Invalid number of rows: " + rowCount });
		}

		// Resetting here lets the first move after a load land on row 0.
		m_currentRow = -1;

		// Now decompress each column for the given number of rows.
		for (List<IColumnContainer> jobs : m_columnContainers) {
			for (IColumnContainer job : jobs) {
				job.decompress(data, m_numRows);
			}
		}
	}

	@Override
	public void clear() {
		// Only the counters are reset and the containers keep what they decoded; move returns
		// false until the next load.
		m_numRows = 0;
		m_currentRow = -1;
	}

	private void getBoolean(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		// Boolean and bit columns store one value in a single container.
		boolean boolValue = containers.get(0).getBoolean();
		wrapper.setData(metadata.getType(), boolValue);
		assert (metadata.getType() == wrapper.getType());
	}

	private void getDouble(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		double doubleValue = containers.get(0).getDouble();
		wrapper.setData(metadata.getType(), doubleValue);
		assert (metadata.getType() == wrapper.getType());
	}

	private void getFloat(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		// REAL goes through setReal rather than setData; the assertion checks that this leaves the
		// wrapper typed as REAL.
		wrapper.setReal(containers.get(0).getFloat());
		assert (metadata.getType() == wrapper.getType());
	}

	private void getInt8(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		IColumnContainer job = containers.get(0);

		// Signedness in the metadata chooses the read, and the signed byte is widened to short so
		// that -5 stays -5.
		if (metadata.isSigned()) {
			wrapper.setTinyInt((short) job.getSInt8());
		} else {
			wrapper.setTinyInt(job.getUInt8());
		}
		assert (metadata.getType() == wrapper.getType());
	}

	private void getInt16(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		IColumnContainer job = containers.get(0);

		if (metadata.isSigned()) {
			wrapper.setSmallInt(job.getSInt16());
		} else {
			wrapper.setSmallInt(job.getUInt16());
		}
		assert (metadata.getType() == wrapper.getType());
	}

	private void getInt32(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		IColumnContainer job = containers.get(0);

		if (metadata.isSigned()) {
			wrapper.setInteger(job.getSInt32());
		} else {
			wrapper.setInteger(job.getUInt32());
		}
		assert (metadata.getType() == wrapper.getType());
	}

	private void getInt64(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		IColumnContainer job = containers.get(0);

		if (metadata.isSigned()) {
			wrapper.setBigInt(job.getSInt64());
		} else {
			wrapper.setBigInt(job.getUInt64());
		}
		assert (metadata.getType() == wrapper.getType());
	}

	private void getDate(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 3);

		IColumnContainer year = containers.get(0);
		IColumnContainer month = containers.get(1);
		IColumnContainer day = containers.get(2);

		// The month is stored 1-based and passed 0-based, so December arrives as 12 and is set as
		// 11; the year is read signed, the other parts unsigned.
		wrapper.setDate(year.getSInt16(), month.getUInt16() - 1,
				day.getUInt16());
		assert (metadata.getType() == wrapper.getType());
	}

	private void getTime(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 4);

		IColumnContainer hour = containers.get(0);
		IColumnContainer minute = containers.get(1);
		IColumnContainer second = containers.get(2);
		IColumnContainer nanosecond = containers.get(3);

		wrapper.setTime(hour.getUInt16(), minute.getUInt16(),
				second.getUInt16(), (int) nanosecond.getUInt32());
		assert (metadata.getType() == wrapper.getType());
	}

	private void getTimestamp(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 7);

		IColumnContainer year = containers.get(0);
		IColumnContainer month = containers.get(1);
		IColumnContainer day = containers.get(2);
		IColumnContainer hour = containers.get(3);
		IColumnContainer minute = containers.get(4);
		IColumnContainer second = containers.get(5);
		IColumnContainer nanosecond = containers.get(6);

		// As in getDate, the month is shifted down by one, so 1 (January) becomes 0.
		wrapper.setTimestamp(year.getSInt16(),
				month.getUInt16() - 1, day.getUInt16(),
				hour.getUInt16(), minute.getUInt16(),
				second.getUInt16(), (int) nanosecond.getUInt32());
		assert (metadata.getType() == wrapper.getType());
	}

	private void getGuid(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 5);
		IColumnContainer data1 = containers.get(0);
		IColumnContainer data2 = containers.get(1);
		IColumnContainer data3 = containers.get(2);
		IColumnContainer data4 = containers.get(3);
		IColumnContainer flags = containers.get(4);

		// The fifth container is only checked, never used to build the value.
		assert (flags.getBoolean());

		// GUID data is split across the first four streams, which must be
		// combined back together.

		long msb = data1.getUInt32() << 32 | (long) data2.getUInt16() << 16
				| data3.getUInt16();
		// msb puts data1 in the top 32 bits, data2 in the next 16 and data3 in the low 16, so
		// 0x12345678, 0x9ABC and 0xDEF0 give 0x123456789ABCDEF0; lsb is the first eight bytes of
		// data4 read big-endian.
		long lsb = ByteBuffer.wrap(data4.getBinary())
				.order(ByteOrder.BIG_ENDIAN).getLong();

		wrapper.setGuid(new UUID(msb, lsb));
		assert (metadata.getType() == wrapper.getType());
	}

	private void getBinary(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		assert (containers.size() == 1);
		IColumnContainer accessor = containers.get(0);

		// If the type is neither binary nor character, neither branch runs and the wrapper is not
		// set here.
		if (metadata.isBinaryType()) {
			wrapper.setData(metadata.getType(), accessor.getBinary());
		} else if (metadata.isCharacterType()) {
			wrapper.setData(metadata.getType(), accessor.getString());
		}
		assert (metadata.getType() == wrapper.getType());
	}

	private void getBigDecimal(TypeMetadata metadata,
			List<IColumnContainer> containers, DataWrapper wrapper)
			throws IncorrectTypeException {
		// The 18 containers are up to 14 magnitude words at indices 0 to 13, followed by the four
		// fields read below.
		assert (containers.size() == 18);

		// Indices 14 to 17 hold word count, sign, a zero, and exponent. The 32-bit magnitude words start
		// at index 0, least significant first.
		IColumnContainer wordCountJob = containers.get(14);
		IColumnContainer signJob = containers.get(15);
		IColumnContainer zeroJob = containers.get(16);
		IColumnContainer exponentJob = containers.get(17);

		assert (zeroJob.getSInt8() == 0);

		final int WORD_SIZE = 4;

		// Only the first wordCount containers are used, so a count of 2 reads containers 1 and 0.
		int wordCount = wordCountJob.getUInt16();

		byte sign = signJob.getSInt8();

		int unscaledBytesLen = wordCount * WORD_SIZE;
		// The scale is the negated exponent, so an exponent of -2 becomes scale 2, meaning two
		// digits after the point.
		int scale = -(exponentJob.getSInt32());
		// A leading zero byte keeps the unscaled value non-negative.
		ByteBuffer bb = ByteBuffer.allocate(unscaledBytesLen + 1)
				.order(ByteOrder.BIG_ENDIAN).put((byte) 0);

		// The words are written from highest to lowest into a Big Endian
		// buffer.
		for (int i = wordCount - 1; i >= 0; --i) {
			// The highest word is written first, so the most significant bytes end up at the front
			// of the buffer. For example, one word of 12345 gives the bytes 00 00 00 30 39.
			bb.putInt((int) containers.get(i).getUInt32());
		}

		// With the leading zero byte the magnitude is never read as negative, and a word count of
		// 0 leaves the single zero byte, which yields zero.
		BigInteger bi = new BigInteger(bb.array());
		// Continuing the example, 12345 at scale 2 becomes 123.45.
		BigDecimal bd = new BigDecimal(bi, scale);

		// Only a negative sign byte changes the value, so with sign -1 the example becomes
		// -123.45; zero or positive keeps it as is.
		if (sign < 0) {
			bd = bd.negate();
		}

		wrapper.setData(metadata.getType(), bd);
		assert (metadata.getType() == wrapper.getType());
	}
}
