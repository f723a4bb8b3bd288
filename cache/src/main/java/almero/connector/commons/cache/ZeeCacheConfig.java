/*
 * Holds cache settings built through Builder: an optional file path, an optional time to live, and
 * how many pages to keep in memory, defaulting to FilePageLoader.DEFAULT_MEM_PAGE_COUNT. A null
 * path means an in-memory cache, which memory() produces from an empty builder.
 */
package almero.connector.commons.cache;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache configuration class
 */
public final class ZeeCacheConfig
{

	@Nullable
	private final Path path;
	@Nullable
	private final Duration timeToLive;
	private final int memPageCount;

	public ZeeCacheConfig(@NotNull Builder builder)
	{
		path = builder.path;
		timeToLive = builder.timeToLive;
		memPageCount = builder.memPageCount;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static ZeeCacheConfig memory() {
		return builder().build();
	}

	@Nullable
	public Path path()
	{
		return path;
	}

	@Nullable
	public Duration timeToLive()
	{
		return timeToLive;
	}

	public int memPageCount() {
		return memPageCount;
	}

	public static class Builder
	{
		@Nullable
		private Path path;
		@Nullable
		private Duration timeToLive;
		private int memPageCount = FilePageLoader.DEFAULT_MEM_PAGE_COUNT;

		public Builder path(Path path)
		{
			this.path = path;
			return this;
		}

		public Builder path(String path)
		{
			// A null, empty or "[memory]" string selects a memory cache and clears any path set
			// earlier.
			if (path != null && !path.isEmpty() && !"[memory]".equals(path))
			{
				this.path = Paths.get(path);
			} else
			{
				this.path = null;
			}
			return this;
		}

		public Builder timeToLive(Duration ttl)
		{
			this.timeToLive = ttl;
			return this;
		}

		public Builder memPageCount(Integer memPageCount) {
			// A null boxed count falls back to the default instead of failing on unboxing.
			this.memPageCount = memPageCount != null ? memPageCount : FilePageLoader.DEFAULT_MEM_PAGE_COUNT;
			return this;
		}

		public Builder memPageCount(int memPageCount) {
			this.memPageCount = memPageCount;
			return this;
		}

		public ZeeCacheConfig build()
		{
			return new ZeeCacheConfig(this);
		}
	}

}
