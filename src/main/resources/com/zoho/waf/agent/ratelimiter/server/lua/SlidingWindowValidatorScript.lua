-- Sliding window of a server scope rate limit (ServerSlidingWindow.fetchInfoFromRedis).
-- KEYS: one per rule (by duration), <rate limit key>_<duration>: hash of window start time -> access count
-- ARGV: current time, credit score, 1 (count the access) or 0 (check only), then per rule: duration, threshold,
--       then per rule: window start, window end, expiry time of the window's count
-- The count of a window is its own accesses plus the share of the previous window's accesses that the sliding
-- window still covers. Returns the violation as field, value, ... (see ServerSlidingWindow.LockInfo) with the
-- violated duration's count, else each duration and its access count.
local rules = #KEYS
local now = tonumber(ARGV[1])
local credit = tonumber(ARGV[2])
local countAccess = ARGV[3] == '1'

local counts = {}
for i = 1, rules do
    local duration = tonumber(ARGV[2 + 2 * i])
    local threshold = tonumber(ARGV[3 + 2 * i])
    local times = 4 + 2 * rules + 3 * (i - 1)
    local windowStart = tonumber(ARGV[times])
    local windowEnd = tonumber(ARGV[times + 1])
    local current = tonumber(redis.call('HGET', KEYS[i], ARGV[times]) or '0')
    local previous = tonumber(redis.call('HGET', KEYS[i], string.format('%.0f', windowStart - duration)) or '0')
    local fromPrevious = math.floor(previous * (windowEnd - now) / duration)
    local count = current + fromPrevious
    if count + credit > threshold then
        return { 'vtd', ARGV[2 + 2 * i], 'vt', ARGV[1], 'vtfet', ARGV[times + 1], 'vtfac', tostring(current),
                 'acfptf', tostring(fromPrevious), ARGV[2 + 2 * i], tostring(count) }
    end
    counts[i] = count
end

local result = {}
for i = 1, rules do
    local times = 4 + 2 * rules + 3 * (i - 1)
    if countAccess then
        local previousStart = tonumber(ARGV[times]) - tonumber(ARGV[2 + 2 * i])
        for _, windowTime in ipairs(redis.call('HKEYS', KEYS[i])) do
            if tonumber(windowTime) < previousStart then
                redis.call('HDEL', KEYS[i], windowTime)
            end
        end
        redis.call('HINCRBY', KEYS[i], ARGV[times], credit)
        redis.call('PEXPIREAT', KEYS[i], ARGV[times + 2])
        counts[i] = counts[i] + credit
    end
    result[#result + 1] = ARGV[2 + 2 * i]
    result[#result + 1] = tostring(counts[i])
end
return result
