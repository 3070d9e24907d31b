/*
 * Holds a table of rows with one JSONNode per column, and merges a second table into it as a full
 * outer join on the columns whose nodes are equal. merge sorts both tables on those columns, then
 * walks the base rows in order while getRange and findRange locate the block of matching merge
 * rows, reusing the last block through the shared start and end fields. Matched pairs are
 * combined, unmatched base rows are padded with nulls, and unmatched merge rows are placed by
 * column, with column and row counts capped.
 */
package com.zoho.fileparser.json.denormalized;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataHolder {
	List<List<Comparable>> data;
	List<JSONNode> nodes;
	/**
	 * Per-merge state, filled by merge and cleared by resetMerge before and after it; start and
	 * end cache the last matched range of toMergeData so sorted base rows need not rescan from
	 * zero.
	 */
	private List<List<Comparable>> toMergeData = null;
	private int start = -1;
	private int end = -1;
	private Set<Integer> baseCommon = null;
	private Set<Integer> mergeCommon = null;
	private Integer[] baseCommonArr = null;
	private Integer[] mergeCommonArr = null;
	private int commonLength = -1;
	private int mergeDataLength = -1;

	DataHolder(List<List<Comparable>> data, List<JSONNode> nodes) {
		this.data = data;
		this.nodes = nodes;
	}

	/**
	 * Only counts above 100000 throw, and the error reports that limit; e.g. 5000 columns passes
	 * even though it exceeds the first threshold of 1000.
	 */
	private static void checkAndThrowIfColCountExceeds(int cnt) {
		int maxCnt = 1000;
		if(cnt > maxCnt) {
			maxCnt = 100000;
			if(cnt > maxCnt) {
				throw new ZFileParserException(ZFileParserErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE,  new Object[]{maxCnt, cnt}, null);
			}
		}
	}

	private void resetMerge() {
		start = -1;
		end = -1;
		toMergeData = null;
		baseCommon = null;
		mergeCommon = null;
		baseCommonArr = null;
		mergeCommonArr = null;
		commonLength = -1;
		mergeDataLength = -1;
	}

	/**
	 * Compares column pair by column pair, base column baseCommonArr[i] against merge column
	 * mergeCommonArr[i]; null ranks lowest, as in the sort comparator, so this order agrees with
	 * the sorted data.
	 */
	private int compareList(int pos, List<Comparable> baseValList) {
		List<Comparable> 	mergeValList = toMergeData.get(pos);
		for(int i=0;i<commonLength;i++) {
			Comparable baseVal = baseValList.get(baseCommonArr[i]), mergeVal = mergeValList.get(mergeCommonArr[i]);
			int cmp;
			if ( baseVal == null && mergeVal == null) {
				cmp = 0;
			} else {
				if (baseVal == null) {
					cmp = -1;
				} else if (mergeVal == null) {
					cmp = 1;
				} else {
					cmp = baseVal.compareTo(mergeVal);
				}
			}
			if(cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/**
	 * Needs toMergeData sorted: scans from prefix until a row equals the base key or exceeds it,
	 * then extends while rows stay equal. E.g. base key 5 with merge keys [3,5,5,7] gives [1,2],
	 * and key 4 gives [-1,-1]. The exception is reached only if a later merge row sorts below the
	 * key.
	 */
	private int[] findRange(List<Comparable> baseValList, int prefix) {
		int tStart = -1;
		int tEnd = -1;
		int cmp = 1;
		int counter=prefix;
		while(cmp >= 0 && counter < mergeDataLength) {
			cmp = compareList(counter, baseValList);
			if(cmp == 0) {
				tStart = counter;
				break;
			}
			++counter;
		}
		if (tStart > -1) {
			counter += 1;
			while (cmp == 0 && counter < mergeDataLength) {
				cmp = compareList(counter, baseValList);
				if (cmp < 0) {
					tEnd = counter-1;
					break;
				}
				counter += 1;
			}
			if (tEnd == -1) {
				if(cmp != 0) {
					throw new RuntimeException("should never happen");
				}
				tEnd = mergeDataLength-1;
			}
		}

		return new int[]{tStart, tEnd};
	}


	/**
	 * Since base rows arrive sorted, a row either repeats the previous key, so the same range is
	 * returned, or is larger, so the search resumes at end; a smaller key means unsorted input.
	 * Returns null on no match and leaves the cached range as it was.
	 */
	private int[] getRange(List<Comparable> baseValList) {
		if(start == -1) {
			int[] range = findRange(baseValList, 0);
			if(range[0] > -1) {
				start = range[0];
				end = range[1];
				return range;
			}
			return null;
		}

		int cmp = compareList(end, baseValList);
		if(cmp == 0) {
			return new int[]{start, end};
		}

		if (cmp > 0) {
			int[] range = findRange(baseValList, end);
			if(range[0] > -1) {
				start = range[0];
				end = range[1];
				return range;
			}
			return null;

		}

		throw new RuntimeException("Not proper input");
	}

	public DataHolder merge(DataHolder dh) {
		resetMerge();
		baseCommon = new LinkedHashSet<>();
		mergeCommon = new LinkedHashSet<>();
		List<List<Comparable>> mergeList = new ArrayList<>();
		int il = nodes.size();

		// Each base column pairs with the first equal merge column, and the two sets keep that
		// pairing in base order.
		for (int i = 0; i < il; i++) {
			JSONNode baseNode = nodes.get(i);
			int jl = dh.nodes.size();
			for (int j = 0; j < jl; j++) {
				JSONNode mergeNode = dh.nodes.get(j);
				if (baseNode.equals(mergeNode)) {
					baseCommon.add(i);
					mergeCommon.add(j);
					break;
				}
			}
		}
		toMergeData = dh.data;
		baseCommonArr = baseCommon.toArray(new Integer[] {});
		mergeCommonArr = mergeCommon.toArray(new Integer[] {});
		commonLength = baseCommon.size();
		mergeDataLength = dh.data.size();
		LinkedHashSet<Integer> matchedIntervalStart = new LinkedHashSet<>();
		LinkedHashSet<Integer> matchedIntervalEnd = new LinkedHashSet<>();
		List<Integer> mergeNotCommon = new ArrayList<>();
		for (int i = 0; i < dh.nodes.size(); i++) {
			if (!mergeCommon.contains(i)) {
				mergeNotCommon.add(i);
			}
		}
		// Both sorts are needed by the range scan; dh.data is reordered in place.
		data.sort(new ArrayDataComparator(baseCommonArr, nodes.size()));
		dh.data.sort(new ArrayDataComparator(mergeCommonArr, dh.nodes.size()));
		boolean rightJoinAll = mergeCommon.isEmpty(); // no common columns, so nothing can be matched
		Integer[] mergeNotCommonArr = mergeNotCommon.toArray(new Integer[]{});

		// Merge-only columns are appended after the base columns in the same order as
		// mergeNotCommonArr, so combined rows line up with nodes.
		for (int i = 0, il1 = dh.nodes.size(); i < il1; i++) {
			if (!mergeCommon.contains(i)) {
				nodes.add(dh.nodes.get(i));
			}
			checkAndThrowIfColCountExceeds(nodes.size());
		}
		int[] rightJoinPos = null;


		for (List<Comparable> baseValList : data) {
			int[] mergeRange = rightJoinAll ? null : getRange(baseValList);
			if (mergeRange != null) {
				matchedIntervalStart.add(mergeRange[0]);
				matchedIntervalEnd.add(mergeRange[1]);
				for (int i = mergeRange[0]; i <= mergeRange[1]; i++) {
					List<Comparable> mergeValList = toMergeData.get(i);
					List<Comparable> tempList = new ArrayList<>(baseValList);
					for (Integer integer : mergeNotCommonArr) {
						tempList.add(mergeValList.get(integer));
					}
					mergeList.add(tempList);
					checkIfDataCountExceeds(mergeList.size());
				}
			} else {
				for (int j = 0, jl = mergeNotCommonArr.length; j < jl; j++) {
					baseValList.add(null);
				}
				// left join
				mergeList.add(baseValList);
				checkIfDataCountExceeds(mergeList.size());
			}
		}

		// rows of the merged data that no base row matched
		ArrayList<int[]> missedRange = new ArrayList<>();
		int[] oldRange = null;
		boolean firstTime = true;
		// Matched ranges come in ascending order and repeats collapse in the sets, so the gaps
		// before the first, between neighbours and after the last are the unmatched merge rows;
		// e.g. length 6 with [1,2] and [4,4] misses [0,0], [3,3] and [5,5]. With no match, end
		// stays -1 and every row is missed.
		Iterator<Integer> sIte = matchedIntervalStart.iterator();
		Iterator<Integer> eIte = matchedIntervalEnd.iterator();
		int end = -1;
		while (sIte.hasNext()) {
			int start = sIte.next();
			end = eIte.next();
			if (firstTime) {
				firstTime = false;
				if (start > 0) {
					missedRange.add(new int[]{0, start - 1});
				}
			}
			if (oldRange==null) {
			} else if (oldRange[1] + 1 < start) {
				missedRange.add(new int[]{oldRange[1] + 1, start - 1});
			}
			oldRange = new int[]{start, end};
		}
		if (end + 1 < mergeDataLength) {
			missedRange.add(new int[]{end + 1, mergeDataLength - 1});
		}

		for (int[] unMatched : missedRange) {
			for (int j = unMatched[0]; j <= unMatched[1]; j++) {
				List<Comparable> mergeRow = dh.data.get(j);
				// Maps each merge column once to its index in the merged node list, so common
				// values land in their base column and base-only cells stay null.
				if (rightJoinPos == null) {
					rightJoinPos = new int[dh.nodes.size()];
					for (int k = 0;k<dh.nodes.size();k++) {
						rightJoinPos[k] = nodes.indexOf(dh.nodes.get(k));
					}
				}
				Comparable[] valRow = new Comparable[nodes.size()];
				for (int k = 0;k < rightJoinPos.length;k++) {
					valRow[rightJoinPos[k]] = mergeRow.get(k);
				}
				ArrayList<Comparable> valDataRow = new ArrayList<>(Arrays.asList(valRow));
				mergeList.add(valDataRow);
				checkIfDataCountExceeds(mergeList.size());
			}
		}
		data = mergeList;
		resetMerge();
		return this;
	}

	private void checkIfDataCountExceeds(int mergeSize) {
		long maxAllowedLines = 10000000;
		if(mergeSize > maxAllowedLines) {
			throw new ZFileParserException(ZFileParserErrorCodes.FILE_EXCEEDS_IMPORT_LINES, new Object[] { maxAllowedLines },null);
		}
	}
}
