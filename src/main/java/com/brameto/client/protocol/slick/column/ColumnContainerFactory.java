package com.brameto.client.protocol.slick.column;

import static com.brameto.slick.SlickColumn.ColumnType.BOOL;
import static com.brameto.slick.SlickColumn.ColumnType.I16;
import static com.brameto.slick.SlickColumn.ColumnType.I32;
import static com.brameto.slick.SlickColumn.ColumnType.I64;
import static com.brameto.slick.SlickColumn.ColumnType.I8;

import com.brameto.client.dataengine.SCColumn;
import com.brameto.slick.SlickColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the containers that carry one column in a slick block, in the order DeslickerV1 reads
 * them: booleans, integers, REAL, DOUBLE / FLOAT and character / binary data use one container;
 * DATE three (year, month 1-12, day); TIME four (hour, minute, second, nanosecond); TIMESTAMP
 * seven (the date's three, then the time's four); GUID five (bits 127-96, 95-80, 79-64, the low
 * 8 bytes big-endian, a flag that is true); DECIMAL / NUMERIC eighteen (14 unsigned 32-bit
 * magnitude words, least significant first, the word count, the sign, a zero, the exponent =
 * -scale). Other types get one character / binary container.
 */
public final class ColumnContainerFactory
{
    /** The number of magnitude words of a decimal. */
    public static final int DECIMAL_WORDS = 14;

    /** @return the containers of each column, in column order. */
    public static List<List<IColumnContainer>> createContainers(List<SCColumn> columns)
    {
        List<List<IColumnContainer>> containers = new ArrayList<>();
        for (SCColumn column : columns)
        {
            containers.add(createContainers(column));
        }
        return containers;
    }

    /** @return the containers of the given column. */
    public static List<IColumnContainer> createContainers(SCColumn column)
    {
        List<IColumnContainer> containers = new ArrayList<>();
        switch (column.getTypeMetadata().getType())
        {
            case Types.BOOLEAN:
            case Types.BIT:
                add(containers, BOOL);
                break;
            case Types.TINYINT:
                add(containers, I8);
                break;
            case Types.SMALLINT:
                add(containers, I16);
                break;
            case Types.INTEGER:
                add(containers, I32);
                break;
            case Types.BIGINT:
                add(containers, I64);
                break;
            case Types.REAL:
                containers.add(new FloatColumnContainer());
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                containers.add(new DoubleColumnContainer());
                break;
            case Types.DATE:
                add(containers, I16, I16, I16);
                break;
            case Types.TIME:
                add(containers, I16, I16, I16, I32);
                break;
            case Types.TIMESTAMP:
                add(containers, I16, I16, I16, I16, I16, I16, I32);
                break;
            case -11:
                add(containers, I32, I16, I16);
                containers.add(new BinaryColumnContainer(column));
                add(containers, BOOL);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                for (int i = 0; i < DECIMAL_WORDS; i++)
                {
                    add(containers, I32);
                }
                add(containers, I16, I8, I8, I32);
                break;
            default:
                containers.add(new BinaryColumnContainer(column));
                break;
        }
        return containers;
    }

    private static void add(List<IColumnContainer> containers, SlickColumn.ColumnType... types)
    {
        for (SlickColumn.ColumnType type : types)
        {
            containers.add(new IntegerColumnContainer(type));
        }
    }
}
